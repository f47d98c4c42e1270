package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import servidor.ServidorView;

/**
 * Sessões de dispositivo por socket contra o servidor iniciado por ServidorView.main e as bases Firebird do ini.
 */
public class ServidorSocketTest {

    static final String S = "\u0002";
    static int porta;

    @BeforeClass
    public static void iniciaServidor() throws Exception {
        porta = Integer.parseInt(new IniFiles("configColetaLeite.ini").getString("Socket", "Porta"));
        Thread t = new Thread(() -> ServidorView.main(new String[0]));
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 100; i++) {
            try (Socket teste = new Socket("127.0.0.1", porta)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    static String linha(String... campos) {
        return String.join(S, campos) + S;
    }

    /** Envia as linhas, termina com 9999 e devolve todas as respostas até o servidor fechar. */
    static List<String> sessao(String... linhas) throws Exception {
        List<String> respostas = new ArrayList<String>();
        try (Socket socket = new Socket("127.0.0.1", porta)) {
            socket.setSoTimeout(10000);
            PrintStream saida = new PrintStream(socket.getOutputStream(), true, "ISO-8859-1");
            for (String l : linhas) {
                saida.println(l);
            }
            saida.println("9999");
            BufferedReader entrada = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            for (String r = entrada.readLine(); r != null; r = entrada.readLine()) {
                respostas.add(r);
            }
        }
        return respostas;
    }

    static PreparedStatement prepara(Connection con, String sql, Object... valores) throws Exception {
        PreparedStatement pst = con.prepareStatement(sql);
        for (int i = 0; i < valores.length; i++) {
            pst.setObject(i + 1, valores[i]);
        }
        return pst;
    }

    static void executa(String sql, Object... valores) throws Exception {
        PreparedStatement pst = prepara(ConexaoColetaAtualiza.getConnection(), sql, valores);
        pst.executeUpdate();
        pst.close();
    }

    static String consulta(Connection con, String sql, Object... valores) throws Exception {
        PreparedStatement pst = prepara(con, sql, valores);
        ResultSet rs = pst.executeQuery();
        String valor = rs.next() ? rs.getString(1) : null;
        pst.close();
        return valor;
    }

    static String consulta(String sql, Object... valores) throws Exception {
        return consulta(ConexaoColetaAtualiza.getConnection(), sql, valores);
    }

    static String[] parametros() throws Exception {
        return new String[]{consulta("SELECT PAR_EMPRESA FROM PARAMETROS WHERE PAR_ID = 1"),
            consulta("SELECT PAR_VERSAOAPK FROM PARAMETROS WHERE PAR_ID = 1")};
    }

    /** Dispositivo liberado, vendo só as rotas dadas. */
    static String liberado(String id, String rotas) throws Exception {
        executa("DELETE FROM DISPOSITIVOS WHERE DIS_ID = ?", id);
        executa("INSERT INTO DISPOSITIVOS (DIS_ID, DIS_LIBERADO, DIS_ROTAS, DIS_NROTANQUES, DIS_VALIDAMEDIA, DIS_PERCENTUALDIFERENCA, DIS_IGNORAROTA) "
                + "VALUES (?, 'S', ?, 3, 1, 12.5, 'S')", id, rotas);
        String[] par = parametros();
        return linha("1000", id, "-23.5", "-46.6", par[0], par[1]);
    }

    @Test
    public void pingEFimDaSessaoLogadosNaJanela() throws Exception {
        List<String> r = sessao("0000");
        assertEquals("9999", r.get(0));
        assertEquals("9999" + S, r.get(1));
        Thread.sleep(200);
        String log = ServidorView.jTextArea1.getText();
        assertTrue(ServidorView.jTextArea1.isShowing());
        assertTrue(log, log.contains("-Conectado: 127.0.0.1"));
        assertTrue(log, log.contains("-> Recebeu: 0000"));
        assertTrue(log, log.contains("- DESCONECTOU CLIENTE 127.0.0.1"));
    }

    @Test
    public void checkinLiberadoDesconhecidoEEmpresaErrada() throws Exception {
        String[] par = parametros();
        executa("DELETE FROM DISPOSITIVOS WHERE DIS_ID = 'T_NOVO'");
        executa("DELETE FROM LOG_CONEXAO WHERE LOG_DISPOSITIVO = 'T_LIB'");
        liberado("T_LIB", "");
        // formato antigo, separado por #|#
        List<String> r = sessao(String.join("#|#", "1000", "T_LIB", "-23.5", "-46.6", par[0], par[1]) + "#|#");
        assertEquals("2000#|#3#|#1#|#12.50#|#S#|#" + par[1] + "#|#", r.get(0));
        assertEquals("9999", r.get(1));
        assertEquals(par[1], consulta("SELECT DIS_VERSAOAPK FROM DISPOSITIVOS WHERE DIS_ID = 'T_LIB'"));
        assertEquals("127.0.0.1", consulta("SELECT LOG_IP FROM LOG_CONEXAO WHERE LOG_DISPOSITIVO = 'T_LIB'"));

        r = sessao(linha("1000", "T_NOVO", "0", "0", par[0], par[1]));
        assertEquals("9998" + S + "SEM PERMISSAO" + S, r.get(0));
        assertEquals("N", consulta("SELECT DIS_LIBERADO FROM DISPOSITIVOS WHERE DIS_ID = 'T_NOVO'"));

        r = sessao(linha("1000", "T_LIB", "0", "0", "EMPRESA_ERRADA", par[1]));
        assertEquals("9998" + S + "SEM PERMISSAO" + S, r.get(0));
        assertTrue(ServidorView.jTextArea1.getText().contains("Dispositivo direcionado para empresa incorreta!"));
    }

    static List<String> bloco(List<String> respostas, String codigo) {
        List<String> linhas = new ArrayList<String>();
        for (String r : respostas) {
            if (r.startsWith(codigo + S)) {
                linhas.add(r);
            }
        }
        return linhas;
    }

    @Test
    public void listasDoDispositivo() throws Exception {
        executa("DELETE FROM ROTAS WHERE ROT_CODIGO IN (901, 902, 903)");
        executa("DELETE FROM PRODUTORES WHERE PRO_CLIFOR IN (9001, 9002, 9003)");
        executa("DELETE FROM USUARIOS WHERE USU_NOME IN ('T_ATIVO', 'T_INATIVO')");
        executa("DELETE FROM MOTIVO_NAOCOLETA WHERE MOT_ID IN (901, 902)");
        executa("DELETE FROM PARAMETROSESPECIAIS WHERE PAR_CAMPO = 'T_CAMPO'");
        for (int rota = 901; rota <= 903; rota++) {
            executa("INSERT INTO ROTAS (ROT_CODIGO, ROT_DESCRICAO) VALUES (?, ?)", rota, "Rota " + rota);
        }
        executa("INSERT INTO PRODUTORES (PRO_CLIFOR, CLI_RAZAO, PRO_ROTA, PRO_ATIVO) VALUES (9001, 'Ativo', 901, 0)");
        executa("INSERT INTO PRODUTORES (PRO_CLIFOR, CLI_RAZAO, PRO_ROTA, PRO_ATIVO) VALUES (9002, 'Inativo', 902, 1)");
        executa("INSERT INTO PRODUTORES (PRO_CLIFOR, CLI_RAZAO, PRO_ROTA, PRO_ATIVO) VALUES (9003, 'Outra rota', 903, 0)");
        executa("INSERT INTO USUARIOS VALUES ('T_ATIVO', 'senha', 'S', 1)");
        executa("INSERT INTO USUARIOS VALUES ('T_INATIVO', 'senha', 'N', 0)");
        executa("INSERT INTO MOTIVO_NAOCOLETA VALUES (901, 'T_Chuva', 1, 'S')");
        executa("INSERT INTO MOTIVO_NAOCOLETA VALUES (902, 'T_Antigo', 2, 'N')");
        executa("INSERT INTO PARAMETROSESPECIAIS VALUES ('T_CAMPO', 'T_VALOR', 7)");
        String checkin = liberado("T_LISTAS", "901,902");

        List<String> r = sessao(checkin, linha("1001", "T_LISTAS"), linha("1002", "T_LISTAS"),
                linha("1003", "T_LISTAS"), linha("1004", "T_LISTAS"), linha("1005", "T_LISTAS"));
        assertEquals("2001" + S + "2" + S, bloco(r, "2001").get(0));
        assertEquals(List.of(linha("3001", "901", "Rota 901", "1"), linha("3001", "902", "Rota 902", "2")), bloco(r, "3001"));
        assertEquals("2002" + S + "1" + S, bloco(r, "2002").get(0));
        assertEquals(List.of(linha("3002", "9001", "Ativo", "null", "null", "null", "null", "null", "null", "901", "null", "1")), bloco(r, "3002"));
        for (String codigo : new String[]{"3003", "3004", "3005"}) {
            String contagem = "2" + codigo.substring(1);
            assertEquals(contagem + S + bloco(r, codigo).size() + S, bloco(r, contagem).get(0));
        }
        String listas = String.join("\n", r);
        assertTrue(listas.contains(S + "T_ATIVO" + S + "senha" + S + "S" + S));
        assertFalse(listas.contains("T_INATIVO"));
        assertTrue(listas.contains("3004" + S + "901" + S + "T_Chuva" + S + "1" + S));
        assertFalse(listas.contains("T_Antigo"));
        assertTrue(listas.contains("3005" + S + "T_CAMPO" + S + "T_VALOR" + S + "7" + S));
    }

    @Test
    public void numeroDaDescargaNaBaseCliente() throws Exception {
        String checkin = liberado("T_DESCARGA", "");
        long atual = Long.parseLong(consulta(ConexaoClienteAtualiza.getConnection(), "SELECT GEN_ID(DESCARGAS_DES_CODIGO_GEN, 0) FROM RDB$DATABASE"));
        // a conexão nova da base cliente é fechada a cada pedido, sem fechar a das outras
        List<String> r = sessao(checkin, linha("4001", "T_DESCARGA", "0", "0", "42"), linha("4001", "T_DESCARGA", "0", "0", "43"));
        assertEquals(linha("5001", "" + (atual + 1), "42"), r.get(2));
        assertEquals(linha("5001", "" + (atual + 2), "43"), r.get(4));
    }

    @Test
    public void gravaCargaColetaERastreamento() throws Exception {
        String checkin = liberado("T_GRAVA", "");
        executa("DELETE FROM CARGAS WHERE CAR_CODIGO = 99001");
        executa("DELETE FROM COLETAS WHERE CAR_CODIGO = 99001");
        executa("DELETE FROM RASTREAMENTO WHERE RAS_DISPOSITIVO = 'T_GRAVA'");
        String[] carga = {"6001", "T_GRAVA", "0", "0", "5", "2026-12-17", "2026-12-17 06:00:00", "2026-12-17 10:00:00", "1500",
            "T_GRAVA", "99001", "S", "x", "ana", "3", "901", "10", "100", "12.5"};
        String[] coleta = {"6002", "T_GRAVA", "0", "0", "99001", "9", "5", "1", "9001", "-23.5", "-46.6", "2026-12-17 07:00:00", "300",
            "x", "ana", "N", "-23.5", "-46.6", "1", "ok", "4.5", "A1", "S", "null", "'A2'", "neg"};
        String[] ponto = {"6003", "T_GRAVA", "0", "0", "4", "-23.5", "-46.6", "2026-12-17 07:00:00", "99001", "40", "1.5", "5"};
        List<String> r = sessao(checkin, linha(carga), linha(coleta), linha(ponto));
        assertTrue(r.contains(linha("7001", "S", "5", "S")));
        assertTrue(r.contains(linha("7002", "S", "9")));
        assertTrue(r.contains(linha("7003", "S", "4")));
        assertEquals("1500.00", consulta("SELECT CAR_TOTALCARGA FROM CARGAS WHERE CAR_CODIGO = 99001"));
        assertEquals("A2", consulta("SELECT COL_AMOSTRA FROM COLETAS WHERE CAR_CODIGO = 99001 AND COL_SEQU = 1"));
        assertEquals("5", consulta("SELECT RAS_PRECISAO FROM RASTREAMENTO WHERE RAS_DISPOSITIVO = 'T_GRAVA'"));

        // resultado do alizarol vazio no fim: o split deixa 25 campos
        coleta[7] = "2";
        coleta[25] = "";
        r = sessao(checkin, linha(coleta));
        assertTrue(r.contains(linha("7002", "S", "9")));
        assertEquals("A2", consulta("SELECT COL_AMOSTRA FROM COLETAS WHERE CAR_CODIGO = 99001 AND COL_SEQU = 2"));

        // o mesmo registro enviado de novo atualiza a carga
        carga[8] = "1600";
        r = sessao(checkin, linha(carga));
        assertTrue(r.contains(linha("7001", "S", "5", "S")));
        assertEquals("1", consulta("SELECT COUNT(*) FROM CARGAS WHERE CAR_CODIGO = 99001"));
        assertEquals("1600.00", consulta("SELECT CAR_TOTALCARGA FROM CARGAS WHERE CAR_CODIGO = 99001"));

        // versão errada do APK não grava
        String versaoErrada = linha("1000", "T_GRAVA", "0", "0", parametros()[0], "versao_errada");
        carga[8] = "1700";
        r = sessao(versaoErrada, linha(carga));
        assertTrue(r.contains(linha("7001", "N", "5", "S")));
        assertEquals("1600.00", consulta("SELECT CAR_TOTALCARGA FROM CARGAS WHERE CAR_CODIGO = 99001"));
    }
}
