/*
 * Sends one HTML email through the SMTP host and port in the [Email] section of
 * configColetaLeite.ini, using the configured sender. Subject and body are sent as UTF-8.
 * Messaging failures are only logged, so the caller cannot tell whether the message went out.
 */
package util;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Envio de email em HTML pelo servidor SMTP da seção [Email] do configColetaLeite.ini.
 */
public class SendMail {

    public static void Send(String para, String assunto, String html) {
        // The ini is reread from the working directory on every call, so edited settings apply to
        // the next send.
        IniFiles ini = new IniFiles("configColetaLeite.ini");
        Properties props = new Properties();
        props.put("mail.smtp.host", ini.getString("Email", "Servidor"));
        props.put("mail.smtp.port", ini.getString("Email", "Porta"));
        try {
            MimeMessage mensagem = new MimeMessage(Session.getInstance(props));
            mensagem.setFrom(new InternetAddress(ini.getString("Email", "Remetente")));
            // InternetAddress.parse accepts a comma-separated list, so para may name several
            // recipients.
            mensagem.setRecipients(Message.RecipientType.TO, InternetAddress.parse(para));
            mensagem.setSubject(assunto, "UTF-8");
            mensagem.setContent(html, "text/html; charset=UTF-8");
            Transport.send(mensagem);
        } catch (MessagingException ex) {
            Logger.getLogger(SendMail.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
