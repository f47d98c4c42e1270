/*
 * Encrypts and decrypts short strings with Triple DES under one fixed key, producing Base64 text;
 * the connection classes use decriptar to recover database passwords from the ini file. Instances
 * come only from newInstance, since the constructor is private, and the SecretKey is derived once
 * per instance. encrypt and decrypt reinitialise the same Cipher on every call, so one instance
 * must not be used by two threads at once. The static encriptar and decriptar build a fresh
 * instance per call and turn every checked failure into a logged SEVERE entry and an empty result.
 */
package util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class CryptographyTripleDES {
    private Cipher cipher;
    private byte[] encryptKey;

    private KeySpec keySpec;
    private SecretKeyFactory secretKeyFactory;
    private SecretKey secretKey;
 
    public static CryptographyTripleDES newInstance() throws
            InvalidKeyException, UnsupportedEncodingException, 
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException { 
 
        return new CryptographyTripleDES();
    }

    private CryptographyTripleDES() throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException {
        // The key is the UTF-8 bytes of this literal; DESedeKeySpec reads the first 24 bytes and
        // throws InvalidKeyException if there are fewer.
        String key = "REPLACE_WITH_TRIPLEDES_KEY";
        encryptKey = key.getBytes("UTF-8");
        // With no mode or padding named, the provider's defaults apply, and encrypt and decrypt
        // share them so round trips work.
        cipher = Cipher.getInstance("DESede");
        keySpec = new DESedeKeySpec(encryptKey);
        secretKeyFactory = SecretKeyFactory.getInstance("DESede");        

        secretKey = secretKeyFactory.generateSecret(keySpec);
        
    }
 
    public String encrypt(String value) throws InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, 
            UnsupportedEncodingException {
        // Re-initialising before each call resets the cipher, so a previous doFinal or failure
        // leaves no state behind.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] cipherText = cipher.doFinal(value.getBytes("UTF-8"));
        // The MIME encoder emits four characters per three bytes and a CRLF after every 76
        // characters, so an 8-byte ciphertext becomes 12 characters.
        return Base64.getMimeEncoder().encodeToString(cipherText);
    }
 
    public String decrypt(String value) throws InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, 
            IOException {
        
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // output of encrypt decodes even when wrapped.
        byte[] decipherText = cipher.doFinal(Base64.getMimeDecoder().decode(value));
        return new String(decipherText, "UTF-8");
    }
    
    public static String encriptar(String value){
        String textoretorno = "";
        try {
            CryptographyTripleDES cryptography = CryptographyTripleDES.newInstance();
            textoretorno = cryptography.encrypt(value);
        } catch (IOException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalBlockSizeException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BadPaddingException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchPaddingException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeySpecException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        }    
        return textoretorno;
    }
    
    /**
     * A wrong key or altered text typically surfaces as BadPaddingException and yields an empty
     * string; unchecked exceptions such as NullPointerException for null input are not caught.
     */
    public static String decriptar(String value){
        String textoretorno = "";
        try {
            CryptographyTripleDES cryptography = CryptographyTripleDES.newInstance();
            textoretorno = cryptography.decrypt(value);
        } catch (IllegalBlockSizeException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BadPaddingException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchPaddingException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeySpecException ex) {
            Logger.getLogger(CryptographyTripleDES.class.getName()).log(Level.SEVERE, null, ex);
        }
        return textoretorno; 
    }    
}
