package fenrevel;

import app.crypto.EncryptedReader;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Processes the controller config file, which can handle parallel 
 * sections for multiple applets.
 *  
 */
public class ConfigSectionReader {
    private InputStream input;

    private HashMap<String, HashMap<String, String>> sections;
    
    private EncryptedReader reader;
    
    /**
     * @param input the input we'll read from.
     */
    public ConfigSectionReader(InputStream input) {
        this.input = input;
        this.sections = null;
        this.reader = new EncryptedReader();
    }
    
    /**
     * @return the config sections we found in the file.
     */
    public Map getSections() {
        return this.sections;
    }

    /**
     * Processes the contents of the config file. This handles
     * multiple config sections. These appear in parallel,
     * and there is essentially no limit on how many sections
     * you can define.
     *  
     * @return a map of the sections, keyed to the section
     * identifiers. The section identifiers come from lines
     * in the config file that match the pattern:
     * <applet_id=xyz>
     * where xyz is the section identifier.
     * @throws Exception
     */
    public Map parseSections() throws Exception {
        StringBuffer buffer = this.reader.readDecryptedLines(this.input);
        StringReader read = new StringReader(buffer.toString());
        BufferedReader buffered = null;
        String current = null;
        String line = null;
        HashMap<String, String> param = null;
        String[] parts = null;
        
        this.sections = new HashMap<String, HashMap<String, String>>();
        
        try {
            buffered = new BufferedReader(read);
            
            int count = 0;

            while ((line = buffered.readLine()) != null) {
                count++;
                if (line.startsWith("<applet_id=") && line.endsWith(">")) {
                    current = line.substring(11, line.length() - 1);
                    if (this.sections.get(current) == null) {
                        param = new HashMap<String, String>();
                        this.sections.put(current, param);
                    }
                } else {
                    if (current == null || line.length() <= 0 ||
                        line.startsWith("#")) {
                        continue; // blank or comment line
                    }
                    
                    param = this.sections.get(current);
                    parts = line.split("=", 2);
                    if (parts.length == 2) {
                        param.put(parts[0], parts[1]);
                    } else if (parts.length == 1) {
                        param.put(parts[0], "");
                    } else if (parts.length > 2) {
                        String name = parts[0];
                        String val = "";
                        
                        for (int i = 1; i < parts.length; i++) {
                            val += parts[i];
                            if (i + 1 < parts.length) {
                                val += "=";
                            }
                        }
                        
                        param.put(name, val);
                    }
                }
            }
        } finally {
            if (buffered != null) {
                buffered.close();
            }
        }
        
        return this.sections;
    }

}
