/*
 * Encrypts each config line with DesCipher, one per line, then checks the result of
 * ConfigSectionReader. Its sections must be keyed by the name inside each <applet_id=...> marker.
 * The # line must be dropped, and each entry must split at its first '='.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.crypto.DesCipher;
import java.io.ByteArrayInputStream;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ConfigSectionReaderTest {

    @Test
    void readsTheSectionsOfAnEncryptedConfig() throws Exception {
        StringBuilder file = new StringBuilder();
        for (String line : new String[] {"<applet_id=FieldApplet>", "# comment", "CSV_URL=cells.csv",
                "tm.initial.color=Profit^NodeColorRange", "expr=a=b", "token=QUJD==", "<applet_id=SupportApplet>", "applet.group=one"})
            file.append(DesCipher.encrypt(line)).append('\n');

        Map sections = new ConfigSectionReader(new ByteArrayInputStream(file.toString().getBytes())).parseSections();

        assertEquals(2, sections.size());
        Map field = (Map) sections.get("FieldApplet");
        assertEquals("cells.csv", field.get("CSV_URL"));
        assertEquals("Profit^NodeColorRange", field.get("tm.initial.color"));
        // expr splits at its first '=', keeping "a=b". token keeps its trailing "==".
        assertEquals("a=b", field.get("expr"));
        assertEquals("QUJD==", field.get("token"));
        // Four entries, because the comment line is not stored.
        assertEquals(4, field.size());
        assertEquals("one", ((Map) sections.get("SupportApplet")).get("applet.group"));
    }
}
