package util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hora atual para as linhas do log.
 */
public class data {

    public String hora = "";

    public void le_hora() {
        hora = new SimpleDateFormat("HH:mm:ss").format(new Date());
    }
}
