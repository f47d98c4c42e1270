/*
 * Reads an ini file once, in the constructor, into a flat map keyed "section|key", so getString
 * never touches the file again. A read error is logged rather than thrown, and the map keeps
 * whatever lines were read before the failure.
 */
package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Leitura de arquivo .ini (linhas [Secao] e Chave=valor) do diretório de trabalho.
 */
public class IniFiles {

    private HashMap<String, String> valores = new HashMap<String, String>();

    public IniFiles(String arquivo) {
        String secao = "";
        try (BufferedReader leitor = new BufferedReader(new FileReader(arquivo))) {
            String linha;
            while ((linha = leitor.readLine()) != null) {
                linha = linha.trim();
                // Only the first '=' splits a line, so values may contain '='. Lines with no '='
                // or starting with '=' are skipped, and a repeated key overwrites the earlier
                // value. For example, "Porta = 25" under [Email] is stored as "Email|Porta" →
                // "25".
                int igual = linha.indexOf('=');
                if (linha.startsWith("[") && linha.endsWith("]")) {
                    secao = linha.substring(1, linha.length() - 1).trim();
                } else if (igual > 0) {
                    valores.put(secao + "|" + linha.substring(0, igual).trim(), linha.substring(igual + 1).trim());
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(IniFiles.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String getString(String secao, String chave) {
        String valor = valores.get(secao + "|" + chave);
        // A missing section or key yields "" instead of null.
        return valor == null ? "" : valor;
    }
}
