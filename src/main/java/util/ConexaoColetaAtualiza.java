/*
 * Holds a separate lazily opened connection to the Base_Coleta database, independent of
 * ConexaoColeta's cache, opened with the same settings and decrypted password.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import servidor.ServidorView;

/**
 * Conexão com o banco de dados da coleta.
 */
public class ConexaoColetaAtualiza {
   
    public static Connection con = null;

    public static Connection getConnection ( ){
        String nomebanco = "";
   
        if ( con == null ){ 
            try{
                IniFiles ini = new IniFiles ("configColetaLeite.ini");                
                // Only Tipo 0 selects the Firebird driver; any other value skips connecting and
                // returns null without logging anything.
                switch( Integer.parseInt( ini.getString("Base_Coleta", "Tipo") ) ){
                    case 0: //Firebird
                        Class.forName("org.firebirdsql.jdbc.FBDriver");            
                        nomebanco = ini.getString("Base_Coleta", "IP_Servidor") + "/" + ini.getString("Base_Coleta", "Porta") + ":" + ini.getString("Base_Coleta", "Base"); 
                        // The Senha entry is stored encrypted; decriptar returns an empty string
                        // when decryption fails, and the connection is then attempted with that
                        // value.
                        con = DriverManager.getConnection("jdbc:firebirdsql:" + nomebanco, ini.getString("Base_Coleta", "Usuario"), 
                                        CryptographyTripleDES.decriptar( ini.getString("Base_Coleta", "Senha") ));
                        break;
                    default:
                        break;    
                }
            }catch(ClassNotFoundException e){ 
                ServidorView.mostraLog("Driver JDBC não encontrado: " + e.getMessage(), true);
            } catch(SQLException ex){
                // The failure goes both to standard output and to the server log, with the URL
                // part on a second line.
                System.out.println( "Não foi possível conectar ao banco: " + ex.getMessage() );
                ServidorView.mostraLog(""+ex.getMessage()+"\n"+nomebanco, true);
            }
        }
        return con;
    }
    
}
