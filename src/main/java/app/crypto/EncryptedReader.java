package app.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility class that reads and decrypts content from an encrypted
 * stream and outputs it as a StringBuffer.
 **/
public class EncryptedReader {

    private DesCipher decryptor;

    private static final char lineSeparator = '\n';

    private static final int bufferSize = 2048;

    public EncryptedReader() {
        this.decryptor = new DesCipher();
    }

    /**
     * Decrypts each line of the stream and appends it to the returned
     * buffer, followed by a newline.
     **/
    public StringBuffer readDecryptedLines
            (InputStream stream) {
        // content buffer
        StringBuffer buffer = new StringBuffer(bufferSize);

        // line reader
        BufferedReader reader = null;

        // buffered stream
        BufferedInputStream contentStream = null;

        try {

            // create buffered reader
            contentStream = new BufferedInputStream(stream);
            reader = new BufferedReader(new InputStreamReader(contentStream));

            // next line
            String line;
            int count = 0;
            String clientID = "";
            while ((line = reader.readLine()) != null) {
                // decrypt line and append content
                buffer.append(this.decryptor.decrypt(line));
                buffer.append(lineSeparator);
                count++;
            }

            // close streams
            contentStream.close();
            reader.close();
          }
        catch (FileNotFoundException eFNF) {
            eFNF.printStackTrace();
        }
        catch (IOException eIO) {
          eIO.printStackTrace();
        }

        // return the content
        return(buffer);

    }

}
