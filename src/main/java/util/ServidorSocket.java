/*
 * Runs a TCP server for mobile milk-collection devices and answers their line-based requests from
 * a database. The no-argument constructor reads the port from an INI file, then accepts
 * connections forever, starting one thread per socket through the socket constructor. Each thread
 * reads ISO-8859-1 lines and splits them into fields. On the first request it logs the connection
 * and checks the company and APK version; on every request it reloads the device row. It then
 * dispatches on the four-digit code in field 0 and ends each reply block with "9999". Helpers turn
 * "null" text into SQL NULL, close a statement's connection, split legacy lines, and build and
 * mail an HTML order summary.
 */
package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import servidor.ServidorView;

/**
 * Instances play one of two roles. An instance built with no arguments is the listener, and its
 * constructor blocks. An instance built with a socket serves that single client in run().
 */
public class ServidorSocket extends Thread {

    /**
     * Shared by every connection thread. Each thread adds its output stream after reading the
     * first line and removes it in the finally block. initServer replaces the whole vector, so it
     * must run before any client thread starts.
     */
    private static Vector clientes;
    /**
     * The connected socket. It stays null on the listener instance, which never runs run().
     */
    private Socket client;
    /**
     * The client's address as text. It is written into LOG_CONEXAO and the on-screen log.
     */
    private String ip;    

    /**
     * Construction does not return while the server is running, because initServer loops on
     * accept. It returns only after an IOException ends that loop.
     */
    public ServidorSocket() {
        initServer();
    }

    public void initServer() {

        clientes = new Vector();

        try {
            IniFiles ini = new IniFiles("configColetaLeite.ini");
            // The port comes from key "Porta" in section "Socket". A non-numeric value throws
            // NumberFormatException, which the IOException handler below does not catch, so it
            // leaves the constructor.
            ServerSocket server = new ServerSocket(Integer.parseInt(ini.getString("Socket", "Porta")));

            while (true) {
                // accept blocks until a device connects. Each accepted socket gets its own thread,
                // so one slow client does not hold up the others.
                Socket clientsocket = server.accept();
                // Uses the socket constructor, which does not call initServer, so per-client
                // threads never open another listening port.
                Thread t = new ServidorSocket(clientsocket);
                t.start();
            }
        } catch (IOException e) {
            // Any I/O failure while binding or accepting ends the accept loop for good. After
            // that, no further clients are served.
            System.out.println("IOException: " + e);
        }
    }

    /**
     * Only stores the socket. All per-connection protocol state lives in local variables of run(),
     * so threads share nothing except the static vector and the UI text area.
     */
    public ServidorSocket(Socket client) {
        this.client = client;
    }

    @Override
    public void run() {
        // Starts as null so the finally block can call remove even when the stream was never
        // created. Vector.remove(null) just returns false.
        PrintStream saida = null;
        try {
            ip = client.getInetAddress().getHostAddress();
            data mostra_data = new data();
            mostra_data.le_hora();
            ServidorView.jTextArea1.append(mostra_data.hora+"-Conectado: " + ip + "\n");

            // Both directions use ISO-8859-1, so accented text must be encoded the same way on the
            // device.
            BufferedReader entrada = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            // Autoflush is on, so each println reaches the device immediately and no explicit
            // flush is needed between reply lines.
            saida = new PrintStream(client.getOutputStream(), true, "ISO-8859-1");
            // The first line is read before the loop and is not trimmed, unlike later lines. If
            // the client closes at once, this returns null and the loop is skipped. The thread
            // then only sends the closing "9999" plus separator.
            String linha = entrada.readLine();

            clientes.add(saida);

            // The current separator is the character with code 2. separadornovo keeps it so
            // separador can switch back after a legacy line that used "#|#".
            char caracter = 2;
            String separador = caracter + "";
            String separadornovo = separador;
            String separadorantigo = "#|#";
            String mensagem = null;
            String query = null;
            Statement stmt = null;
            PreparedStatement pst = null;
            ResultSet rs = null;
            ResultSet rs1 = null;
            ResultSetMetaData rsmd = null;
            // The variables below live for the whole connection, and each request reads the values
            // set by earlier ones. dispositivoliberado starts at "N", so nothing is served until a
            // device row says "S". versaocorreta stays false unless the first "1000" carries a
            // matching version, and that blocks 6001 and 6002.
            int numeroregistros = 0;
            Boolean sempermissao = false;
            Boolean primeira = true;
            String versaoapk = "";
            String versaoapkcliente = "";
            int contadorcolunas = 0;
            String rotasdisponiveis = "";
            String dispositivoliberado = "N";
            Boolean empresacerta = false;
            String dispositivonrotanques = "0";
            String dispositivo_validamedia = "0";
            String dispositivo_percentualdiferenca = "0";
            String dispositivo_ignorarota = "N";
            Boolean versaocorreta = false;
            // The loop stops on end of stream (null) or on a client line starting with "9999".
            // Lines starting with "0000" are keep-alives.
            while (linha != null && !linha.startsWith("9999")) {
                mensagem = null;
                mostra_data.le_hora();                
                ServidorView.jTextArea1.append(mostra_data.hora + " - " + client.getInetAddress().getHostAddress() + "-> Recebeu: " + linha + "\n");
                // A keep-alive gets a bare "9999". It skips the database, the permission check and
                // the first-message logic, so primeira stays true.
                if (linha.startsWith("0000")) {
                    saida.println("9999"); // já conectado!!!                            
                } else {
                    String[] resultados;
                    // A line is treated as legacy only when "#|#" appears after position 0. Legacy
                    // lines use the custom split, which trims fields and turns empty ones into "
                    // ". New-format lines use String.split; character 2 has no regex meaning, and
                    // trailing empty fields are dropped. The chosen separator is also used in the
                    // replies.
                    if (linha.indexOf(separadorantigo) > 0) {
                        separador = separadorantigo;
                        resultados = split(linha, separador);
                    } else {
                        separador = separadornovo;
                        resultados = linha.split(separador);
                    }
                    try {
                        // na primeira mensagem grava o log de conexão
                        stmt = ConexaoColeta.getConnection(true).createStatement();
                        // Runs only on the first non-keep-alive request. Field 1 is the device id,
                        // and fields 2 and 3 are latitude and longitude; setValor stores the text
                        // "null" as SQL NULL.
                        if (primeira) {
                            query = "INSERT INTO LOG_CONEXAO (LOG_ID, LOG_DISPOSITIVO, DATAHORA, LOG_LATITUDE, LOG_LONGITUDE,LOG_IP)"
                                    + "VALUES(GEN_ID(GEN_LOG,1),?,CURRENT_TIMESTAMP,?,?,?);";
                            pst = stmt.getConnection().prepareStatement(query);
                            pst.setString(1, resultados[1]);
                            setValor(pst, 2, resultados[2]);
                            setValor(pst, 3, resultados[3]);
                            pst.setString(4, ip);
                            pst.executeUpdate();
                            pst.close();

                            // The company and version check runs only when that first request is
                            // "1000". If it is not, empresacerta stays false for the whole
                            // connection, the device is never loaded, dispositivoliberado stays
                            // "N", and every later request is answered "9998".
                            if (resultados[0].equals("1000")) {
                                // verifica qual o numero atual da versão do APK...
                                query = "SELECT PAR_EMPRESA,PAR_VERSAOAPK FROM PARAMETROS WHERE PAR_ID = 1";
                                rs = stmt.executeQuery(query);
                                // Reads parameter row 1. Field 4 must equal PAR_EMPRESA. The
                                // server APK version is kept for the 2000 reply even when the
                                // company does not match.
                                while (rs.next()) {
                                    versaoapk = rs.getString(2);
                                    if (resultados[4].equals(rs.getString(1))) {
                                        empresacerta = true;
                                    }

                                    // The client version is optional field 5. When it is absent,
                                    // versaoapkcliente stays "" and versaocorreta stays false, so
                                    // loads and collections are refused. When present, it must
                                    // equal PAR_VERSAOAPK exactly as text.
                                    if (resultados.length > 5) {
                                        versaoapkcliente = resultados[5];
                                        if (!resultados[5].equals(rs.getString(2))) {
                                            ServidorView.jTextArea1.append(mostra_data.hora + " -> Cliente com versão incorreta do APK: " + versaoapkcliente + ". Necessário " + versaoapk + "\n");
                                            versaocorreta = false;
                                        } else {
                                            versaocorreta = true;
                                        }
                                    }

                                }
                                rs = null;
                            }
                            // Cleared only after a successful log insert. If the insert throws,
                            // the next request retries the log and the version check.
                            primeira = false;
                        }
                        // fim Log de Conexão
                        if (empresacerta) {
                            // carrega dados do dispositivo
                            query = "SELECT DIS_ROTAS, DIS_LIBERADO,"
                                    + "COALESCE(DIS_NROTANQUES,0) AS DIS_NROTANQUES, DIS_VALIDAMEDIA, DIS_PERCENTUALDIFERENCA,COALESCE(DIS_IGNORAROTA,'N') AS DIS_IGNORAROTA FROM DISPOSITIVOS WHERE DIS_ID = ?";
                            // The device row is reloaded on every request, so a change to
                            // DIS_LIBERADO or DIS_ROTAS takes effect on the device's next line. If
                            // no row exists, the variables keep their earlier values, which are
                            // the defaults on a first contact.
                            pst = stmt.getConnection().prepareStatement(query);
                            pst.setString(1, resultados[1]);
                            rs = pst.executeQuery();
                            while (rs.next()) {
                                // Used as raw text inside IN (...) in the 1001 and 1002 queries,
                                // so it must hold a comma-separated code list. An empty string
                                // means no route filter.
                                rotasdisponiveis = rs.getString(1); // rotas que o dispositivo pode ver                                
                                dispositivoliberado = rs.getString(2);
                                dispositivonrotanques = rs.getString(3);
                                dispositivo_validamedia = rs.getString(4);
                                dispositivo_percentualdiferenca = rs.getString(5);
                                dispositivo_ignorarota = rs.getString(6);
                            }
                            pst.close();

                            // verifica se o dispositivo está liberado ...
                            if (dispositivoliberado.equals("S")) {
                                // atualiza data e hora de-conexão, versão do APK...
                                query = "UPDATE OR INSERT INTO DISPOSITIVOS (DIS_ID, DIS_DATAHORACONEXAO,DIS_VERSAOAPK)"
                                        + "VALUES(?,CURRENT_TIMESTAMP,?)";
                            } else {
                                // UPDATE OR INSERT matches on the table's key, so an unknown
                                // device registers itself. It is stored as not released with no
                                // routes and waits to be released. A device that is already
                                // unreleased also has its routes reset to ''.
                                query = "UPDATE OR INSERT INTO DISPOSITIVOS (DIS_ID, DIS_DATAHORACONEXAO, DIS_LIBERADO, DIS_ROTAS,DIS_VERSAOAPK)"
                                        + "VALUES(?,CURRENT_TIMESTAMP,'N','',?)";
                            }

                            // Both statement variants take the same two parameters: device id and
                            // client APK version.
                            pst = stmt.getConnection().prepareStatement(query);
                            pst.setString(1, resultados[1]);
                            pst.setString(2, versaoapkcliente);
                            pst.executeUpdate();
                            pst.close();
                            rs = null;
                        } else {
                            // Logged on every request from a device whose first "1000" failed the
                            // company check. The permission gate below then answers "9998".
                            ServidorView.jTextArea1.append(mostra_data.hora + " --->>>> Dispositivo direcionado para empresa incorreta! " + "\n");
                        }

                        // Releases the connection before the dispatch stage. Each request handler
                        // opens its own connection.
                        fecha(stmt);
                        stmt = null;
                    } catch (Exception e) {
                        // On a database error the client gets "XXXX" plus the message. Dispatch
                        // still runs afterwards, using whatever release state was loaded on an
                        // earlier request.
                        System.out.println("CHECAGEM: Não foi possível conectar ao banco: " + e.getMessage());
                        e.printStackTrace();
                        saida.println("XXXX" + e.getMessage());
                        fecha(stmt);
                    }

                    // Every data request is served only while the last loaded DIS_LIBERADO is
                    // exactly "S". Otherwise the else branch answers "9998" once per request.
                    if (dispositivoliberado.equals("S")) {

                        if (resultados[0].equals("1000")) {
                            // Sends the device settings followed by the server APK version, each
                            // with a separator after it. Example with the new separator:
                            // "2000<sep>3<sep>1<sep>10<sep>N<sep>45<sep>", then "9999".
                            saida.println("2000" + separador + dispositivonrotanques + separador + dispositivo_validamedia + separador
                                    + dispositivo_percentualdiferenca + separador + dispositivo_ignorarota + separador + versaoapk + separador);
                            saida.println("9999");
                        }
                        // Requests 1001 to 1005 share one reply shape. First a count header
                        // "200x<sep>n<sep>", then one "300x" line per row with every column
                        // followed by a separator and a running counter from 1, then "9999". When
                        // the count is zero, only "9999" is sent.
                        if (resultados[0].equals("1001")) {
                            // Carrega as Rotas
                            try {
                                stmt = ConexaoColeta.getConnection(true).createStatement();
                                query = "SELECT COUNT(1) FROM ROTAS ";
                                if (!rotasdisponiveis.equals("")) {
                                    query += "WHERE ROT_CODIGO IN(" + rotasdisponiveis + ") ";
                                }
                                rs = stmt.executeQuery(query);
                                numeroregistros = 0;
                                while (rs.next()) {
                                    // COUNT is read as text and parsed. The loop keeps the last
                                    // row, which for COUNT is the only one.
                                    numeroregistros = Integer.parseInt(rs.getString(1));
                                }
                                if (numeroregistros > 0) {
                                    saida.println("2001" + separador + numeroregistros + separador);
                                    query = "SELECT ROT_CODIGO, ROT_DESCRICAO FROM ROTAS ";
                                    if (!rotasdisponiveis.equals("")) {
                                        query += "WHERE ROT_CODIGO IN(" + rotasdisponiveis + ") ";
                                    }
                                    query += " ORDER BY ROT_CODIGO";
                                    // Reuses the same Statement. Under JDBC, running a new query
                                    // on it closes the earlier count ResultSet.
                                    rs1 = stmt.executeQuery(query);
                                    rsmd = rs1.getMetaData();
                                    contadorcolunas = 2;
                                    int contadortemp = 0;
                                    while (rs1.next()) {
                                        mensagem = "3001" + separador;
                                        for (int i = 1; i <= contadorcolunas; i++) {
                                            mensagem = mensagem + rs1.getString(i) + separador;
                                        }
                                        contadortemp++;
                                        // Example: route 5 "NORTE" as the first row becomes
                                        // "3001<sep>5<sep>NORTE<sep>1<sep>". A NULL column is sent
                                        // as the text "null".
                                        saida.println(mensagem + contadortemp + separador);
                                    }
                                }
                                fecha(stmt);
                                saida.println("9999");
                            } catch (Exception e) {
                                System.out.println("ROTAS: Erro no banco de dados: " + e.getMessage());
                                e.printStackTrace();
                                // On failure the device gets "XXXX" and the error text, with no
                                // "9999" after it.
                                saida.println("XXXX" + e.getMessage());
                                fecha(stmt);
                            }
                        }
                        // Producers are always limited to PRO_ATIVO = 0. They are limited to the
                        // device's routes as well when DIS_ROTAS is non-empty.
                        if (resultados[0].equals("1002")) {
                            // Carrega os produtores das rotas solicitadas ...

                            try {
                                stmt = ConexaoColeta.getConnection(true).createStatement();
                                query = "SELECT COUNT(1) FROM PRODUTORES ";
                                if (!rotasdisponiveis.equals("")) {
                                    query += "WHERE PRO_ROTA IN(" + rotasdisponiveis + ") AND PRO_ATIVO = 0 ";
                                } else {
                                    query += "WHERE PRO_ATIVO = 0";
                                }
                                System.out.println(query);
                                rs = stmt.executeQuery(query);
                                numeroregistros = 0;
                                while (rs.next()) {
                                    numeroregistros = Integer.parseInt(rs.getString(1));
                                }
                                if (numeroregistros > 0) {
                                    saida.println("2002" + separador + numeroregistros + separador);
                                    query = "SELECT PRO_CLIFOR, CLI_RAZAO, PRO_LATITUDE, PRO_LONGITUDE, PRO_ENDERECO, PRO_BAIRRO, PRO_CIDADE, PRO_MEDIA, PRO_ROTA, PRO_ORDEM FROM PRODUTORES ";
                                    if (!rotasdisponiveis.equals("")) {
                                        query += "WHERE PRO_ROTA IN(" + rotasdisponiveis + ") AND PRO_ATIVO = 0";
                                    } else {
                                        query += "WHERE PRO_ATIVO = 0";
                                    }
                                    query += " ORDER BY PRO_CLIFOR";
                                    rs1 = stmt.executeQuery(query);
                                    rsmd = rs1.getMetaData();
                                    // Fixed at the ten columns listed in the SELECT. Each producer
                                    // line has ten fields plus the counter.
                                    contadorcolunas = 10;
                                    int contadortemp = 0;
                                    while (rs1.next()) {
                                        mensagem = "3002" + separador;
                                        for (int i = 1; i <= contadorcolunas; i++) {
                                            mensagem = mensagem + rs1.getString(i) + separador;
                                        }
                                        contadortemp++;
                                        saida.println(mensagem + contadortemp + separador);
                                    }
                                }
                                fecha(stmt);
                                saida.println("9999");
                            } catch (Exception e) {
                                System.out.println("PRODUTORES: Erro no banco de dados: " + e.getMessage());
                                e.printStackTrace();
                                saida.println("XXXX" + e.getMessage());
                                fecha(stmt);
                            }

                        }

                        // Sends the active users, USU_ATIVO = 1, ordered by name.
                        if (resultados[0].equals("1003")) {
                            // Carrega os usuários ativos ...
                            try {
                                stmt = ConexaoColeta.getConnection(true).createStatement();
                                query = "SELECT COUNT(1) FROM USUARIOS ";
                                query += " WHERE USU_ATIVO = 1";
                                rs = stmt.executeQuery(query);
                                numeroregistros = 0;
                                while (rs.next()) {
                                    numeroregistros = Integer.parseInt(rs.getString(1));
                                }
                                if (numeroregistros > 0) {
                                    saida.println("2003" + separador + numeroregistros + separador);
                                    query = "SELECT USU_NOME, USU_SENHA, USU_MASTER FROM USUARIOS ";
                                    query += " WHERE USU_ATIVO = 1";
                                    query += " ORDER BY USU_NOME";

                                    rs1 = stmt.executeQuery(query);
                                    rsmd = rs1.getMetaData();
                                    // Unlike the other handlers, the column count comes from the
                                    // result metadata, which is three for this SELECT.
                                    contadorcolunas = rsmd.getColumnCount();
                                    int contadortemp = 0;
                                    while (rs1.next()) {
                                        mensagem = "3003" + separador;
                                        for (int i = 1; i <= contadorcolunas; i++) {
                                            mensagem = mensagem + rs1.getString(i) + separador;
                                        }
                                        contadortemp++;
                                        saida.println(mensagem + contadortemp + separador);
                                    }
                                }
                                fecha(stmt);
                                saida.println("9999");
                            } catch (Exception e) {
                                System.out.println("USUARIOS: Erro no banco de dados: " + e.getMessage());
                                e.printStackTrace();
                                saida.println("XXXX" + e.getMessage());
                                fecha(stmt);
                            }
                        }

                        // Sends the active no-collection reasons, MOT_ATIVO = 'S', ordered by
                        // description.
                        if (resultados[0].equals("1004")) {
                            // Carrega os motivos de não coleta ativos ...
                            try {
                                stmt = ConexaoColeta.getConnection(true).createStatement();
                                query = "SELECT COUNT(1) FROM MOTIVO_NAOCOLETA ";
                                query += " WHERE MOT_ATIVO = 'S'";
                                rs = stmt.executeQuery(query);
                                numeroregistros = 0;
                                while (rs.next()) {
                                    numeroregistros = Integer.parseInt(rs.getString(1));
                                }
                                if (numeroregistros > 0) {
                                    saida.println("2004" + separador + numeroregistros + separador);
                                    query = "SELECT MOT_ID, MOT_DESCRICAO, SEQUENCIALALTERACAO FROM MOTIVO_NAOCOLETA ";
                                    query += " WHERE MOT_ATIVO = 'S'";
                                    query += " ORDER BY MOT_DESCRICAO";

                                    rs1 = stmt.executeQuery(query);
                                    rsmd = rs1.getMetaData();
                                    contadorcolunas = 3;
                                    int contadortemp = 0;
                                    while (rs1.next()) {
                                        mensagem = "3004" + separador;
                                        for (int i = 1; i <= contadorcolunas; i++) {
                                            mensagem = mensagem + rs1.getString(i) + separador;
                                        }
                                        contadortemp++;
                                        saida.println(mensagem + contadortemp + separador);
                                    }
                                }
                                fecha(stmt);
                                saida.println("9999");
                            } catch (Exception e) {
                                System.out.println("USUARIOS: Erro no banco de dados: " + e.getMessage());
                                e.printStackTrace();
                                saida.println("XXXX" + e.getMessage());
                                fecha(stmt);
                            }
                        }

                        // Sends every row of PARAMETROSESPECIAIS with no filter, ordered by
                        // SEQUENCIALALTERACAO.
                        if (resultados[0].equals("1005")) {
                            // Carrega os Parametros especiais                            
                            try {
                                stmt = ConexaoColeta.getConnection(true).createStatement();
                                query = "SELECT COUNT(1) FROM PARAMETROSESPECIAIS ";
                                System.out.println("Query:" + query);
                                rs = stmt.executeQuery(query);
                                numeroregistros = 0;
                                while (rs.next()) {
                                    numeroregistros = Integer.parseInt(rs.getString(1));
                                }
                                if (numeroregistros > 0) {
                                    System.out.println("Enviando:2005" + separador + numeroregistros + separador);
                                    saida.println("2005" + separador + numeroregistros + separador);
                                    query = "SELECT PAR_CAMPO, PAR_VALOR, SEQUENCIALALTERACAO FROM PARAMETROSESPECIAIS ";
                                    query += " ORDER BY SEQUENCIALALTERACAO";

                                    rs1 = stmt.executeQuery(query);
                                    rsmd = rs1.getMetaData();
                                    contadorcolunas = 3;
                                    int contadortemp = 0;
                                    while (rs1.next()) {
                                        mensagem = "3005" + separador;
                                        for (int i = 1; i <= contadorcolunas; i++) {
                                            mensagem = mensagem + rs1.getString(i) + separador;
                                        }
                                        contadortemp++;
                                        System.out.println("Enviando:" + mensagem);
                                        saida.println(mensagem + contadortemp + separador);
                                    }
                                }
                                fecha(stmt);
                                saida.println("9999");
                            } catch (Exception e) {
                                System.out.println("USUARIOS: Erro no banco de dados: " + e.getMessage());
                                e.printStackTrace();
                                saida.println("XXXX" + e.getMessage());
                                fecha(stmt);
                            }
                        }

                        // Hands out the next value of the DESCARGAS_DES_CODIGO_GEN generator. It
                        // uses ConexaoCliente instead of ConexaoColeta.
                        if (resultados[0].equals("4001")) {
                            System.out.println("Solicitando Generator " + linha);
                            try {
                                stmt = ConexaoCliente.getConnection(true).createStatement();

                                // GEN_ID with step 1 advances the generator on every call.
                                // RDB$DATABASE has one row, so exactly one "5001" line is sent. It
                                // echoes field 4 so the device can match the reply to its request.
                                query = "SELECT GEN_ID(DESCARGAS_DES_CODIGO_GEN,1) FROM RDB$DATABASE";
                                rs = stmt.executeQuery(query);
                                while (rs.next()) {
                                    saida.println("5001" + separador + rs.getString(1) + separador + resultados[4] + separador);
                                }
                                System.out.println("Devolveu 5001:");
                                fecha(stmt);
                            } catch (SQLException ex) {
                                Logger.getLogger(ServidorSocket.class.getName()).log(Level.SEVERE, null, ex);
                                saida.println("XXXX" + ex.getMessage());
                                fecha(stmt);
                            }

                            // Sent whether the generator call succeeded or failed.
                            saida.println("9999");
                        }

                        // Stores one load. The reply is "7001" with S or N, plus echoed fields 4
                        // and 11. It is refused with N when the first "1000" did not carry the
                        // current APK version.
                        if (resultados[0].equals("6001")) {

                            // grava carga
                            System.out.println("Gravar Carga " + linha);
                            if (versaocorreta) {
                                try {
                                    stmt = ConexaoColeta.getConnection(true).createStatement();

                                    // More than 18 fields means field 18 holds the distance
                                    // travelled, giving 14 parameters. Otherwise the distance is
                                    // stored as 0 and only 13 parameters are bound.
                                    if (resultados.length > 18) {
                                        // aqui novos campos: CAR_KMINICIAL, CAR_KMFINAL,CAR_DISTANCIAPERCORRIDA)
                                        query = "UPDATE OR INSERT INTO CARGAS (CAR_CODIGO, CAR_DATA, CAR_DATAHORAINICIO, CAR_DATAHORAFIM, CAR_TOTALCARGA, CAR_ID_APARELHO, CAR_IDORIGINAL,"
                                                + "CAR_FINALIZADO, CAR_TRANSMITIDO, CAR_USUARIO, CAR_ROTA, CAR_NUMEROCOLETAS, CAR_DATAHORATRANSMISSAO, CAR_KMINICIAL, CAR_KMFINAL,CAR_DISTANCIAPERCORRIDA)"
                                                + "VALUES(";
                                        // CAR_TRANSMITIDO is always 'N' and the transmission time
                                        // is the server's CURRENT_TIMESTAMP, so neither comes from
                                        // the device.
                                        query += "? , ? , ? , ? , ? , ? , ? , ? , 'N', ? , ? , ? , CURRENT_TIMESTAMP , ? , ? , ?);";
                                    } else {
                                        query = "UPDATE OR INSERT INTO CARGAS (CAR_CODIGO, CAR_DATA, CAR_DATAHORAINICIO, CAR_DATAHORAFIM, CAR_TOTALCARGA, CAR_ID_APARELHO, CAR_IDORIGINAL,"
                                                + "CAR_FINALIZADO, CAR_TRANSMITIDO, CAR_USUARIO, CAR_ROTA, CAR_NUMEROCOLETAS, CAR_DATAHORATRANSMISSAO, CAR_KMINICIAL, CAR_KMFINAL,CAR_DISTANCIAPERCORRIDA)"
                                                + "VALUES(";
                                        query += "? , ? , ? , ? , ? , ? , ? , ? , 'N', ? , ? , ? , CURRENT_TIMESTAMP , ? , ? , 0);";
                                    }

                                    pst = stmt.getConnection().prepareStatement(query);
                                    // Parameter to field map: 1 CAR_CODIGO is field 10, 2 date is
                                    // field 5, 3 start is field 6, 4 end is field 7, 5 total is
                                    // field 8, and 6 device is field 9. Then 7 original id is
                                    // field 4, 8 finished is field 11, 9 user is field 13, 10
                                    // route is field 15, 11 collection count is field 14, and 12
                                    // and 13 kilometres are fields 16 and 17. Field 12 is not
                                    // stored.
                                    setValor(pst, 1, resultados[10]);
                                    pst.setString(2, resultados[5]);
                                    pst.setString(3, resultados[6]);
                                    // A blank end time means the load is still open. It is stored
                                    // as NULL; here only blankness is tested, not the text "null".
                                    if (resultados[7].trim().equals("")) {
                                        pst.setNull(4, Types.VARCHAR);
                                    } else {
                                        pst.setString(4, resultados[7]);
                                    }
                                    setValor(pst, 5, resultados[8]);
                                    pst.setString(6, resultados[9]);
                                    setValor(pst, 7, resultados[4]);
                                    pst.setString(8, resultados[11]);
                                    pst.setString(9, resultados[13]);
                                    setValor(pst, 10, resultados[15]);
                                    setValor(pst, 11, resultados[14]);
                                    setValor(pst, 12, resultados[16]);
                                    setValor(pst, 13, resultados[17]);
                                    if (resultados.length > 18) {
                                        setValor(pst, 14, resultados[18]);
                                    }
                                    pst.executeUpdate();
                                    pst.close();
                                    fecha(stmt);
                                    // Field 4, the device's original load id, and field 11, the
                                    // finished flag, are echoed so the device can mark that load
                                    // as transmitted.
                                    saida.println("7001" + separador + "S" + separador + resultados[4] + separador + resultados[11] + separador);

                                } catch (SQLException ex) {
                                    Logger.getLogger(ServidorSocket.class.getName()).log(Level.SEVERE, null, ex);
                                    fecha(stmt);
                                    saida.println("7001" + separador + "N" + separador + resultados[4] + separador + resultados[11] + separador);
                                }
                            } else {
                                ServidorView.jTextArea1.append(mostra_data.hora + " -> Não vai gravar Problemas de Versão\n");

                                saida.println("7001" + separador + "N" + separador + resultados[4] + separador + resultados[11] + separador);
                            }
                            saida.println("9999");
                            // fim gravar carga
                        }

                        // Stores one collection. The reply is "7002" with S or N and echoes field
                        // 5, the device's original collection id. It has the same version gate as
                        // 6001.
                        if (resultados[0].equals("6002")) {
                            // gravar coleta
                            System.out.println("Gravar Coleta " + linha);
                            if (versaocorreta) {
                                try {
                                    stmt = ConexaoColeta.getConnection(true).createStatement();
                                    // More than 24 fields adds COL_AMOSTRA and
                                    // COL_RESULTADOALIZAROL, giving 21 parameters instead of 19.
                                    if (resultados.length > 24) {
                                        query = "UPDATE OR INSERT INTO COLETAS (CAR_CODIGO, COL_SEQU, COL_PRODUTOR, COL_LATITUDE,COL_LONGITUDE,COL_DATAHORA,"
                                                + "COL_QTDE,COL_EXPORTADO,CAR_IDORIGINAL,COL_USUARIO,COL_IDORIGINAL,COL_CANCELADA, COL_DATAHORATRANSMISSAO, "
                                                + "PRO_LATITUDE, PRO_LONGITUDE,COL_TANQUE, COL_TESTEACIDEZ,COL_TEMPERATURA,COL_NROAMOSTRA, COL_COLETOU, COL_MOTIVONAOCOLETA,"
                                                + "COL_AMOSTRA,COL_RESULTADOALIZAROL)"
                                                + "VALUES(";
                                        query += "? , ? , ? , ? , ? , ? , ? , 'N' , ? , ? , ? , ? , CURRENT_TIMESTAMP , ? , ? , ? , ? , ? , ? , ? , ? , ? , ?);";
                                    } else {
                                        query = "UPDATE OR INSERT INTO COLETAS (CAR_CODIGO, COL_SEQU, COL_PRODUTOR, COL_LATITUDE,COL_LONGITUDE,COL_DATAHORA,"
                                                + "COL_QTDE,COL_EXPORTADO,CAR_IDORIGINAL,COL_USUARIO,COL_IDORIGINAL,COL_CANCELADA, COL_DATAHORATRANSMISSAO, "
                                                + "PRO_LATITUDE, PRO_LONGITUDE,COL_TANQUE, COL_TESTEACIDEZ,COL_TEMPERATURA,COL_NROAMOSTRA, COL_COLETOU, COL_MOTIVONAOCOLETA)"
                                                + "VALUES(";
                                        query += "? , ? , ? , ? , ? , ? , ? , 'N' , ? , ? , ? , ? , CURRENT_TIMESTAMP , ? , ? , ? , ? , ? , ? , ? , ?);";
                                    }
                                    pst = stmt.getConnection().prepareStatement(query);
                                    // Parameter to field map: 1 load code is field 4, 2 to 7 are
                                    // fields 7 to 12 (sequence, producer, latitude, longitude,
                                    // time, quantity), 8 CAR_IDORIGINAL is field 6, and 9 user is
                                    // field 14. Then 10 COL_IDORIGINAL is field 5, 11 cancelled is
                                    // field 15, 12 to 19 are fields 16 to 23, and 20 and 21 are
                                    // fields 24 and 25. Field 13 is not stored.
                                    setValor(pst, 1, resultados[4]);
                                    setValor(pst, 2, resultados[7]);
                                    setValor(pst, 3, resultados[8]);
                                    setValor(pst, 4, resultados[9]);
                                    setValor(pst, 5, resultados[10]);
                                    pst.setString(6, resultados[11]);
                                    setValor(pst, 7, resultados[12]);
                                    setValor(pst, 8, resultados[6]);
                                    pst.setString(9, resultados[14]);
                                    setValor(pst, 10, resultados[5]);
                                    pst.setString(11, resultados[15]);
                                    setValor(pst, 12, resultados[16]);
                                    setValor(pst, 13, resultados[17]);
                                    setValor(pst, 14, resultados[18]);
                                    pst.setString(15, resultados[19]);
                                    setValor(pst, 16, resultados[20]);
                                    setValor(pst, 17, resultados[21]);
                                    setValor(pst, 18, resultados[22]);
                                    setValor(pst, 19, resultados[23]);
                                    if (resultados.length > 24) {
                                        // Single quotes are stripped from the sample text before
                                        // it is stored.
                                        pst.setString(20, resultados[24].replaceAll("'", ""));
                                        // Field 25 is optional even in the extended form. When it
                                        // is absent, null is passed and setValor stores SQL NULL.
                                        setValor(pst, 21, resultados.length > 25 ? resultados[25] : null);
                                    }
                                    pst.executeUpdate();
                                    pst.close();
                                    fecha(stmt);
                                    saida.println("7002" + separador + "S" + separador + resultados[5] + separador);
                                } catch (SQLException ex) {

                                    // The failing SQL text, placeholders included, is shown in the
                                    // server window to help find the field that was rejected.
                                    ServidorView.jTextArea1.append(mostra_data.hora + " -> Erro Query: " + query + " \n");
                                    Logger.getLogger(ServidorSocket.class.getName()).log(Level.SEVERE, null, ex);
                                    fecha(stmt);
                                    saida.println("7002" + separador + "N" + separador + resultados[5] + separador);
                                }
                            } else {
                                ServidorView.jTextArea1.append(mostra_data.hora + " -> Não vai gravar Problemas de Versão\n");
                                saida.println("7002" + separador + "N" + separador + resultados[5] + separador);
                            }

                            saida.println("9999");

                        }

                        // Stores one tracking point. The reply is "7003" with S or N and echoes
                        // field 4. Unlike 6001 and 6002, it does not check the APK version.
                        if (resultados[0].equals("6003")) {
                            try { // dá um respiro...
                                // Thread.sleep, inherited because the class extends Thread. The
                                // thread pauses 10 ms before each tracking insert.
                                sleep(10);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(ServidorSocket.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            try {
                                stmt = ConexaoColeta.getConnection(true).createStatement();
                                // Only exactly 12 fields selects the form with distance and
                                // precision. Any other count, including more than 12, falls back
                                // to the six-parameter insert.
                                if (resultados.length == 12) {                                    
                                    // tem novos campos no envio
                                    query = "INSERT INTO RASTREAMENTO(RAS_ID, RAS_LATITUDE, RAS_LONGITUDE, RAS_DATAHORA,RAS_DATAHORARECEBIMENTO,RAS_DISPOSITIVO,RAS_CARGAABERTA,RAS_VELOCIDADE,RAS_DISTANCIA,RAS_PRECISAO)"
                                            + "VALUES(GEN_ID(GEN_RASTREAMENTO,1) , ? , ? , ? , CURRENT_TIMESTAMP , ? , ? , ? , ? , ?"
                                            + ");";
                                } else {
                                    // comportamento antigo
                                    query = "INSERT INTO RASTREAMENTO(RAS_ID, RAS_LATITUDE, RAS_LONGITUDE, RAS_DATAHORA,RAS_DATAHORARECEBIMENTO,RAS_DISPOSITIVO,RAS_CARGAABERTA,RAS_VELOCIDADE)"
                                            + "VALUES(GEN_ID(GEN_RASTREAMENTO,1) , ? , ? , ? , CURRENT_TIMESTAMP , ? , ? , ?);";
                                }

                                pst = stmt.getConnection().prepareStatement(query);
                                // Fields 5, 6 and 7 are latitude, longitude and time; field 1 is
                                // the device; fields 8 and 9 are the open-load flag and speed.
                                // Fields 10 and 11 are distance and precision.
                                setValor(pst, 1, resultados[5]);
                                setValor(pst, 2, resultados[6]);
                                pst.setString(3, resultados[7]);
                                pst.setString(4, resultados[1]);
                                setValor(pst, 5, resultados[8]);
                                setValor(pst, 6, resultados[9]);
                                if (resultados.length == 12) {
                                    setValor(pst, 7, resultados[10]);
                                    pst.setString(8, resultados[11]);
                                }
                                pst.executeUpdate();
                                pst.close();
                                fecha(stmt);
                                saida.println("7003" + separador + "S" + separador + resultados[4] + separador);
                            } catch (SQLException ex) {
                                ServidorView.jTextArea1.append(mostra_data.hora + " -> " + ex + "\n");
                                Logger.getLogger(ServidorSocket.class.getName()).log(Level.SEVERE, null, ex);
                                fecha(stmt);
                                saida.println("7003" + separador + "N" + separador + resultados[4] + separador);
                            }
                            saida.println("9999");
                        }
                    } else {
                        // impede envio de dados caso o dispositivo não esteja liberado                        
                        saida.println("9998" + separador + "SEM PERMISSAO" + separador);
                        // Suppresses the closing "9999" plus separator at the end of the loop. It
                        // is never cleared, so one refused request affects the whole connection.
                        sempermissao = true;
                    }
                }
                // Reset first so that an IOException on read leaves the value null and ends the
                // loop.
                linha = null;
                try {
                    linha = entrada.readLine();
                    if (linha != null) {
                        // Lines after the first are trimmed, so surrounding spaces do not affect
                        // the prefix checks or the split.
                        linha = linha.trim();
                    }
                } catch (IOException e) {
                    System.out.println("Não conseguiu " + e.getMessage());
                }
                System.out.println(linha);
            }
            // Sent once when the client ends the conversation, unless a "9998" refusal was sent
            // earlier.
            if (!sempermissao) {
                saida.println("9999" + separador); // finaliza a conexao                               
            }
            mostra_data.le_hora();
            ServidorView.jTextArea1.append(mostra_data.hora + "- DESCONECTOU CLIENTE " + ip+"\n");
        } catch (IOException e) {
            ServidorView.jTextArea1.append("Problema: " + e+"\n");
            System.out.println("problema" + e);
        } finally {
            // Runs on every exit, so the shared vector does not keep streams of closed clients.
            clientes.remove(saida);
            try {
                client.close();
            } catch (IOException e) {
                System.out.println("problema" + e);
            }
        }
    }

    /**
     * Null, or the text "null" in any case after trimming, is bound as SQL NULL VARCHAR; anything
     * else is trimmed first. Example: " NULL " becomes NULL and " 12.5 " becomes "12.5". A blank
     * legacy field " " becomes "", not NULL.
     */
    private static void setValor(PreparedStatement pst, int indice, String valor) throws SQLException {
        if (valor == null || valor.trim().equalsIgnoreCase("null")) {
            pst.setNull(indice, Types.VARCHAR);
        } else {
            pst.setString(indice, valor.trim());
        }
    }

    /**
     * Closes the statement's connection rather than the statement, so every handler gives back the
     * connection it took. Null or already-closed statements are skipped, and SQL errors are only
     * logged.
     */
    private static void fecha(Statement stmt) {
        try {
            if (stmt != null && !stmt.isClosed()) {
                stmt.getConnection().close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(ServidorSocket.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Literal-separator split used for legacy lines. The text must end with a separator, because
     * the last field is cut at length minus the separator length. Example: "1000#|#ABC#|#" gives
     * ["1000", "ABC"]. Null or empty text returns null.
     */
    public static final String[] split(String texto, String separador) {
        if (texto == null) {
            return null;
        }
        int tamanhoTexto = texto.length();
        if (tamanhoTexto == 0) {
            return null;
        }

        Vector lista = new Vector();
        int i = 0;
        int start = 0;
        int tamanhoSeparador = separador.length();
        // The bound stops before the final separator position, so a separator ending exactly at
        // the end of the text is never matched here. The final substring below drops it instead.
        while (i < (tamanhoTexto - tamanhoSeparador)) {
            if (texto.substring(i, i + tamanhoSeparador).equals(separador)) {

                // Empty or blank fields become " " rather than being dropped, so later fields keep
                // their positions.
                if (texto.substring(start, i).trim().equals("")) {
                    lista.addElement(" ");
                } else {
                    lista.addElement(texto.substring(start, i).trim());
                }
                i = i + tamanhoSeparador;
                start = i;
                continue;
            }
            i++;
        }
        // Adds the last field, from the previous separator up to the trailing separator.
        if (texto.substring(start, tamanhoTexto - tamanhoSeparador).trim().equals("")) {
            lista.addElement(" ");
        } else {
            lista.addElement(texto.substring(start, tamanhoTexto - tamanhoSeparador).trim());
        }
        String[] listaElementos = new String[lista.size()];
        lista.copyInto(listaElementos);
        return listaElementos;
    }

    /**
     * Builds an HTML copy of one order and its items, and mails it to the order's e-mail address.
     * It returns false only when a query throws SQLException. An order that does not exist sends
     * nothing and still returns true.
     */
    public static boolean enviapedidoemail(int nropedido) {
        String mensagemhtml = "";
        String emaildocliente = "";
        try {
            Statement stmt = ConexaoColeta.getConnection(true).createStatement();
            String query = "SELECT A.PED_CODIGO, A.CLI_CODIGO, B.CLI_RAZAO ,A.PED_DATA, A.PED_DATAENTREGA, A.PED_TOTAL, A.PED_EMAIL, ";
            query += " A.PED_OBSERVACAO FROM PEDIDO A, CLIENTES B WHERE A.CLI_CODIGO = B.CLI_CODIGO ";
            // The order number is an int, so only digits reach the query text.
            query += " AND A.PED_CODIGO = " + nropedido;
            ResultSet rs = stmt.executeQuery(query);
            // Each matching order row rebuilds the message from scratch. With the join on
            // CLIENTES, one order number gives at most one row per matching client.
            while (rs.next()) {
                mensagemhtml = "<html><body><p>Este email é uma cópia do Pedido.</p>";
                mensagemhtml += "<h4>Dados do Pedido</h4><hr>";
                mensagemhtml += "<h5>Pedido: " + rs.getString(1) + "";
                mensagemhtml += "<h5>Cliente: [ " + rs.getString(2) + " ] - " + rs.getString(3) + "</h5>";
                mensagemhtml += "<h5>Data do Pedido: " + rs.getString(4) + "";
                mensagemhtml += "<h5>Data para Entrega: " + rs.getString(5) + "";
                mensagemhtml += "<h5>Observação: " + rs.getString(8) + "";
                mensagemhtml += "<hr><h4>Itens do Pedido</h4>";
                mensagemhtml += "<table border='1'><tr> <th>Produto</th> <th>Preço Unitário</th> <th>Quantidade</th><th>Total</th></tr>";
                // lista os itens do pedido
                String queryitens = "SELECT A.PED_CODIGO, A.ITE_SEQUENCIAL, A.PRD_CODIGO, B.PRD_DESCRICAO, A.ITE_UNITARIO, A.ITE_QUANTIDADE, CAST(A.ITE_QUANTIDADE *A.ITE_UNITARIO AS NUMERIC(15,2)) AS TOTAL ";

                // Items are joined to PRODUTOS to get their description. Each row adds
                // description, unit price, quantity and the total computed in SQL, rounded to
                // NUMERIC(15,2).
                queryitens += " FROM PEDIDO_ITENS A, PRODUTOS B WHERE A.PRD_CODIGO = B.PRD_CODIGO";
                queryitens += " AND A.PED_CODIGO = " + nropedido;
                // Uses a separate statement for the items while the order result set is still
                // open. Only this statement is closed afterwards; its connection is not passed to
                // fecha.
                Statement stmtitens = ConexaoColeta.getConnection().createStatement();
                ResultSet rsitens = stmtitens.executeQuery(queryitens);
                while (rsitens.next()) {
                    mensagemhtml += "<tr><td>" + rsitens.getString(4) + "</td>";
                    mensagemhtml += "<td>" + rsitens.getString(5) + "</td>";
                    mensagemhtml += "<td>" + rsitens.getString(6) + "</td>";
                    mensagemhtml += "<td>" + rsitens.getString(7) + "</td>";
                    mensagemhtml += "</tr>";
                }
                stmtitens.close();
                mensagemhtml += "</table>";
                // The order total is PED_TOTAL as stored, not a sum of the item lines above.
                mensagemhtml += "<h3>Total do Pedido: " + rs.getString(6) + "<h3><hr>";
                mensagemhtml += "Este email foi enviado automaticamente, por favor não responda.";
                mensagemhtml += "<h6>|   MMV - Módulo Móvel de Vendas   |   Fulano Exemplo   |   Ciclano Modelo   |</h6>";
                mensagemhtml += "</body></html>";
                // PED_EMAIL, column 7, decides where the mail goes.
                emaildocliente = rs.getString(7);

            }
            fecha(stmt);
        } catch (SQLException ex) {
            Logger.getLogger(ServidorSocket.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        // Mail is sent only when the order was found and has a non-empty address.
        if (emaildocliente != null && !emaildocliente.equals("")) {
            SendMail.Send(emaildocliente, "Pedido Número " + nropedido, mensagemhtml);
        }
        return true;
    }
}
