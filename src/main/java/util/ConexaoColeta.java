/*
 * Supplies JDBC connections to the collection database from the Base_Coleta section of
 * configColetaLeite.ini, mirroring ConexaoCliente: getConnection either reuses a lazily filled
 * static connection or, given true, hands back a new one from doConnection.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import servidor.ServidorView;

/**
 * Conexão com o banco de dados da coleta.
 */
public class ConexaoColeta {

    public static Connection con = null;

    /**
     * A fresh connection is never stored, so closing it is the caller's job; the cached one is
     * shared by every caller of the no-argument form.
     */
    public static Connection getConnection(boolean newConnection) {
        if(newConnection){
            return doConnection();
        }
        if (con == null) {
            con = doConnection();
        }
        return con;
    }

    public static Connection getConnection() {
        return getConnection(false);
    }

    private static Connection doConnection() {
        String nomebanco = "";
        Connection conAux = null;
        IniFiles ini = new IniFiles("configColetaLeite.ini");
        try {
            switch (Integer.parseInt(ini.getString("Base_Coleta", "Tipo"))) {
                case 0: //Firebird
                    Class.forName("org.firebirdsql.jdbc.FBDriver");
                    // For IP_Servidor srv, Porta 3050 and Base C:/db/coleta.fdb the URL becomes
                    // jdbc:firebirdsql:srv/3050:C:/db/coleta.fdb.
                    nomebanco = ini.getString("Base_Coleta", "IP_Servidor") + "/" + ini.getString("Base_Coleta", "Porta") + ":" + ini.getString("Base_Coleta", "Base");
                    conAux = DriverManager.getConnection("jdbc:firebirdsql:" + nomebanco, ini.getString("Base_Coleta", "Usuario"),
                            CryptographyTripleDES.decriptar(ini.getString("Base_Coleta", "Senha")));

                    break;
                default:
                    break;
            }
        } catch (ClassNotFoundException e) {
            ServidorView.mostraLog("Driver JDBC não encontrado: " + e.getMessage(), true);
        } catch (SQLException ex) {
            System.out.println("Não foi possível conectar ao banco: " + ex.getMessage());
            // The URL part is appended so the log shows which database refused the connection.
            ServidorView.mostraLog("" + ex.getMessage() + "\n" + nomebanco, true);
        }
        return conAux;
    }

}
