/*
 * Recreates client 901 with two orders: order 901 has two items and a recipient address, and order
 * 902 has none. It starts a GreenMail SMTP server on the host and port from the ini [Email]
 * section and calls ServidorSocket.enviapedidoemail for both orders. Exactly one message must
 * arrive, addressed and titled for order 901, with item rows and the order total in its HTML.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * ServidorSocket.enviapedidoemail envia a cópia do pedido ao servidor SMTP da seção [Email] do ini.
 */
public class PedidoEmailTest {

    @Test
    public void enviaCopiaDoPedidoSoQuandoTemEmail() throws Exception {
        IniFiles ini = new IniFiles("configColetaLeite.ini");
        // Items are deleted before their orders, and the fixed codes make reruns start from the
        // same rows.
        for (String tabela : new String[]{"PEDIDO_ITENS", "PEDIDO"}) {
            ServidorSocketTest.executa("DELETE FROM " + tabela + " WHERE PED_CODIGO IN (901, 902)");
        }
        ServidorSocketTest.executa("DELETE FROM CLIENTES WHERE CLI_CODIGO = 901");
        ServidorSocketTest.executa("DELETE FROM PRODUTOS WHERE PRD_CODIGO IN (901, 902)");
        ServidorSocketTest.executa("INSERT INTO CLIENTES VALUES (901, 'Laticinio Teste')");
        ServidorSocketTest.executa("INSERT INTO PRODUTOS VALUES (901, 'Queijo Minas')");
        ServidorSocketTest.executa("INSERT INTO PRODUTOS VALUES (902, 'Manteiga')");
        // The stored total of 26 equals the item sum, 10.5 × 2 + 5 × 1 = 21 + 5.
        ServidorSocketTest.executa("INSERT INTO PEDIDO VALUES (901, 901, '2026-12-17', '2026-12-20', 26, 'cliente@teste.local', 'urgente')");
        ServidorSocketTest.executa("INSERT INTO PEDIDO_ITENS VALUES (901, 1, 901, 10.5, 2)");
        ServidorSocketTest.executa("INSERT INTO PEDIDO_ITENS VALUES (901, 2, 902, 5, 1)");
        // An empty address, so no message is expected for this order.
        ServidorSocketTest.executa("INSERT INTO PEDIDO VALUES (902, 901, '2026-12-17', '2026-12-20', 5, '', '')");

        // The server listens where SendMail, reading the same ini, will connect.
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(ini.getString("Email", "Porta")),
                ini.getString("Email", "Servidor"), ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            ServidorSocket.enviapedidoemail(901);
            ServidorSocket.enviapedidoemail(902);
            // Waiting for two messages means a wrongly sent second message is counted too; in a
            // passing run this waits the full 3000 ms.
            smtp.waitForIncomingEmail(3000, 2);
            MimeMessage[] recebidas = smtp.getReceivedMessages();
            assertEquals(1, recebidas.length);
            assertEquals("cliente@teste.local", recebidas[0].getAllRecipients()[0].toString());
            assertEquals("Pedido Número 901", recebidas[0].getSubject());
            String html = (String) recebidas[0].getContent();
            assertTrue(html, html.contains("Laticinio Teste"));
            // Price is shown with two decimals, quantity with three, and the subtotal as 10.50 × 2
            // = 21.00.
            assertTrue(html, html.contains("<td>Queijo Minas</td><td>10.50</td><td>2.000</td><td>21.00</td>"));
            assertTrue(html, html.contains("<td>Manteiga</td><td>5.00</td><td>1.000</td><td>5.00</td>"));
            assertTrue(html, html.contains("Total do Pedido: 26.00"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            smtp.stop();
        }
    }
}
