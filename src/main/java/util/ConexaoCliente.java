/*
 * Opens JDBC connections to the client database described in the Base_Cliente section of
 * configColetaLeite.ini. Both getConnection overloads route through doConnection, which reads the
 * settings, decrypts the stored password with CryptographyTripleDES.decriptar and returns null
 * when connecting fails.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import servidor.ServidorView;

/**
 * Conexão com o banco de dados do cliente.
 */
public class ConexaoCliente {

    /**
     * Shared cache filled lazily; only null triggers a reconnect, so a closed connection stored
     * here is returned as is.
     */
    public static Connection concliente = null;

    /**
     * true returns a new uncached connection the caller must close; false reuses the cache, and a
     * null result is not kept, so the next call retries.
     */
    public static Connection getConnection(boolean newConnection) {
        if(newConnection){
            return doConnection();
        }
        else{
            if (concliente == null) {
                concliente = doConnection();
            }
            return concliente;
        }
    }

    public static Connection getConnection() {
        return getConnection(false);
    }

    public static Connection doConnection() {
        String nomebanco = "";
        Connection conAux = null;
        try {
            IniFiles ini = new IniFiles("configColetaLeite.ini");
            switch (Integer.parseInt(ini.getString("Base_Cliente", "Tipo"))) {
                case 0: //Firebird
                    Class.forName("org.firebirdsql.jdbc.FBDriver");
                    nomebanco = ini.getString("Base_Cliente", "IP_Servidor") + "/" + ini.getString("Base_Cliente", "Porta") + ":" + ini.getString("Base_Cliente", "Base");
                    conAux = DriverManager.getConnection("jdbc:firebirdsql:" + nomebanco, ini.getString("Base_Cliente", "Usuario"),
                            CryptographyTripleDES.decriptar(ini.getString("Base_Cliente", "Senha")));
                    break;
                default:
                    break;
            }
        } catch (ClassNotFoundException e) {
            ServidorView.mostraLog("Driver JDBC não encontrado: " + e.getMessage(), true);
        } catch (SQLException ex) {
            System.out.println("Não foi possível conectar ao banco: " + ex.getMessage());
            ServidorView.mostraLog("" + ex.getMessage() + "\n" + nomebanco, true);
        }
        return conAux;
    }

}
