/*
 * Builds the server's log window, a read-only scrolling text area, and main shows it and then
 * starts ServidorSocket. The text area is held in a static field, so mostraLog can be called from
 * anywhere without a reference to the frame, but only after a ServidorView has been constructed.
 */
package servidor;

import util.ServidorSocket;

/**
 * Janela principal do servidor: mostra o log das conexões dos dispositivos.
 */
public class ServidorView extends javax.swing.JFrame {

    public ServidorView() {
        initComponents();
    }

    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Servidor Coleta de Leite");

        jTextArea1.setEditable(false);
        jTextArea1.setColumns(80);
        jTextArea1.setRows(25);
        jScrollPane1.setViewportView(jTextArea1);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);
        pack();
    }

    public static void mostraLog(String texto, boolean erro) {
        // Error lines get an "ERRO: " prefix and every line ends with a newline, so
        // mostraLog("falha", true) appends "ERRO: falha\n".
        jTextArea1.append((erro ? "ERRO: " : "") + texto + "\n");
    }

    public static void main(String args[]) {
        // Constructing the view first assigns the static text area that mostraLog writes into.
        new ServidorView().setVisible(true);
        new ServidorSocket();
    }

    private javax.swing.JScrollPane jScrollPane1;
    public static javax.swing.JTextArea jTextArea1;
}
