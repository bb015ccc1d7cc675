/*
 * Turns a hierarchy spec XML string into a flat spec string. parse lets HierarchySpecHandler fill
 * a map of GroupSpec entries keyed by level number as a string, and formatGroups then joins their
 * toString forms. The reader is built once and reused by every parse call.
 */
package app.spec;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HierarchySpecParser {

    private XMLReader reader;

    public HierarchySpecParser() {
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        saxFactory.setValidating(false);
        try {
            SAXParser saxParser = saxFactory.newSAXParser();
            reader = saxParser.getXMLReader();
            // external entities and DTDs are never resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ex) {
            // If the parser can't be created, reader stays null, and parse then skips parsing and
            // returns an empty string.
            ex.printStackTrace();
        }
    }

    public String parse(String groupSpecXML) {
        HashMap groups = new HashMap();

        try {
            if (reader != null) {
                HierarchySpecHandler saxHandler = new HierarchySpecHandler(
                        groups);
                reader.setContentHandler(saxHandler);
                reader.parse(new InputSource(new StringReader(groupSpecXML)));
            }
        } catch (Exception ex) {
            // Parse errors are only printed, and any groups gathered before the error are still
            // formatted.
            ex.printStackTrace();
        }

        return formatGroups(groups);
    }

    private String formatGroups(HashMap<String, GroupSpec> groups) {
        StringBuilder groupSpecStr = new StringBuilder();

        // A lone group is looked up under keys "1" to "5". If it sits below level 1 its level is
        // appended, so a map holding only "3" gives the group text followed by "`atLevel=3".
        if (groups.size() == 1) {
            for (int i = 1; i < 6; i++) {
                GroupSpec group = (GroupSpec) groups.get(String.valueOf(i));
                if (group != null) {
                    groupSpecStr.append(group.toString());
                    if (i > 1) {
                        groupSpecStr.append("`atLevel=").append(i);
                    }
                    break;
                }
            }
        } else {
            // Groups are joined with "^" from key "1" upward, stopping at the first missing key.
            // For example, keys "1", "2" and "4" give g1^g2. An empty map, or one without "1",
            // gives "".
            for (int i = 1; i > 0; i++) {

                GroupSpec group = (GroupSpec) groups.get(String.valueOf(i));
                if (group != null) {
                    if (i == 1) {
                        groupSpecStr.append(group.toString());
                    } else {
                        groupSpecStr.append("^").append(group.toString());
                    }
                } else {
                    break;
                }
            }
        }

        return groupSpecStr.toString();
    }
}
