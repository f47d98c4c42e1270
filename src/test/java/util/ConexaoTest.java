/*
 * Opens each of the four connection classes against the databases configured in
 * configColetaLeite.ini and checks that a query answers. It also checks that a password encrypted
 * with CryptographyTripleDES decrypts back to the same text.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * As quatro conexões abrem as bases do configColetaLeite.ini com a senha decriptada.
 */
public class ConexaoTest {

    static String responde(Connection con) throws Exception {
        // RDB$DATABASE is Firebird's one-row system table, so the query returns exactly one row
        // holding 'ok'.
        ResultSet rs = con.createStatement().executeQuery("SELECT 'ok' FROM RDB$DATABASE");
        rs.next();
        return rs.getString(1);
    }

    @Test
    public void abreAsBasesDoIni() throws Exception {
        assertEquals("ok", responde(ConexaoColeta.getConnection(true)));
        assertEquals("ok", responde(ConexaoColetaAtualiza.getConnection()));
        assertEquals("ok", responde(ConexaoCliente.getConnection(true)));
        assertEquals("ok", responde(ConexaoClienteAtualiza.getConnection()));
    }

    @Test
    public void senhaCriptografadaVoltaAoOriginal() {
        // The text is long enough to break the Base64 line and includes non-ASCII letters.
        String senha = "uma senha longa o bastante para quebrar a linha do Base64 ção";
        String criptografada = CryptographyTripleDES.encriptar(senha);
        assertEquals(senha, CryptographyTripleDES.decriptar(criptografada));
    }
}
