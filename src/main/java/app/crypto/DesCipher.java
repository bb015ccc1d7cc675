package app.crypto;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The class provides encryption and decryption algorithms.  The
 * encryption algorithm uses the DES/ECB/PKCS5Padding algorithm with
 * a hardcoded DES key.
 **/
public class DesCipher {

    private static final String keyString =
            "0-0-0-0-0-0-0-0";

    /**
     * Encrypts the string and returns a dash-delimited string
     * of decimal byte values, one for each encrypted byte.
     * A null string is returned if a problem occurred during processing.
     *
     * @param unencryptedString a string to be encrypted
     * @return the encrypted bytes as dash-delimited decimal values
     **/
    public static String encrypt(String unencryptedString) {

        // encrypted string
        String encryptedString = null;

        try {
            // 1.  get the key
            Key key = DesCipher.buildKey();

            // 2.  get ready to encrypt
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // 3.  encrypt all bytes of the string
            byte[] cleartext = unencryptedString.getBytes();
            byte[] ciphertext = (cipher.doFinal(cleartext));

            // 4. convert bytes to string suitable for display
            encryptedString = DesCipher.bytesToString(ciphertext);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return(encryptedString);
    }

    /**
     * Generates a random DES key and returns it as dash-delimited
     * decimal byte values, or null if a problem occurred.
     **/
    public static String generateKey2() {

        // generated key string
        String encryptedString = null;

        try {
            // 1.  get a DES key generator
            KeyGenerator key = KeyGenerator.getInstance("DES");

            // 2. convert bytes to string suitable for display
            encryptedString = DesCipher.bytesToString(key.generateKey().getEncoded());

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return(encryptedString);
    }

    /**
     * Decrypts a dash-delimited string of decimal byte values and returns
     * the clear text, or null if a problem occurred during processing.
     **/
    public static String decrypt(String encryptedString) {

        // unencrypted string
        String unencryptedString = null;

        try {
            // 1.  get the key
            Key key = DesCipher.buildKey();

            // 2.  get ready to decrypt
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

            // 3.  1st get the original bytes from the string
            byte[] ciphertext = DesCipher.parseBytes(encryptedString);

            // 4.  now decrypt bytes
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] cleartext = cipher.doFinal(ciphertext);

            // 5. convert bytes to string suitable for display
            unencryptedString = new String(cleartext);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return(unencryptedString);

    }

    /**
     * Returns the SecretKey for the DES algorithm.
     *
     * @return SecretKey
     **/
    private static Key buildKey() {

        // secretkey
        Key key = null;

        try {
            // 1.  convert key encoding string to bytes
            byte[] keybytes = DesCipher.parseBytes(DesCipher.keyString);

            // 2. generate the DES specific key specification
            DESKeySpec desKey = new DESKeySpec(keybytes);

            // 3. generate the secret key from the des specification
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            key = keyFactory.generateSecret(desKey);

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return(key);
    }

    public static boolean isValidFormat(String encryptedString) {

        // do we have the '-'?
        if (encryptedString.indexOf('-') == -1){
            return(false);
        }

        // create tokenizer based on dash delimiter
        StringTokenizer tokenizer = new StringTokenizer(
                encryptedString, "-", false);

        // each token must be at most three digits
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.length() > 3){
                return(false);
            }
            for (int i = 0; i < token.length(); i++) {
                if (!Character.isDigit(token.charAt(i))){
                    return(false);
                }
            }
        }

        return(true);
    }

    private static String bytesToString(byte[] bytes) {
        // buffer to hold the encryted byte values
        StringBuffer buffer = new StringBuffer();

        int value;
        for (int i = 0; i < bytes.length; i++){
            value = (0x00ff & ((int) bytes[i]));
            buffer.append(value);
            if (i+1 < bytes.length){
                buffer.append("-");
            }
        }

        return(buffer.toString());
    }


    private static byte[] parseBytes(String bytesstring) {

        // 1. get the original bytes from the string
        ByteArrayOutputStream bArray = new ByteArrayOutputStream();

        // create tokenizer based on dash delimiter
        StringTokenizer st = new StringTokenizer(bytesstring, "-", false);

        // get each token and parse into bytes
        while (st.hasMoreTokens()) {
            int value = 0;
            String token = st.nextToken();

            try {

                value = Integer.parseInt(token);
            }
            catch (Exception e) {

                // retry without newline chars
                value = Integer.parseInt(token.replaceAll("\n", ""));
            }

            bArray.write((byte) value);
        }

        // convert the array of bytes
        return(bArray.toByteArray());

    }

    /**
     * Mainly debugging code used to display all security providers.
     **/
    public static void printProviders() {

        String providerkey;
        String providervalue;

        try {
            Provider providers[] = Security.getProviders();
            for (int i = 0; i < providers.length; i++){
                System.out.println("Provider: " + providers[i].getName() +
                        ", " + providers[i].getInfo());

                // key
                Set keys = providers[i].keySet();
                Iterator iterator = keys.iterator();
                while (iterator.hasNext()) {
                    providerkey = (String) iterator.next();
                    providervalue = (String) providers[i].get(providerkey);
                    System.out.println("\t" + providerkey + " = " + providervalue);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
