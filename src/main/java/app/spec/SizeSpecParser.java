/*
 * Parses size spec XML with a reader built once in the constructor and returns the filled
 * SizeSpec's string form.
 */
package app.spec;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SizeSpecParser {

    private XMLReader reader;

    public SizeSpecParser() {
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
            // If the parser can't be created, reader stays null and parse goes straight to
            // formatting.
            ex.printStackTrace();
        }
    }

    public String parse(String sizesSpecXML) {
        // The spec is created before parsing, so a result exists even when parsing fails or reader
        // is null. In that case the returned string reflects only what was read before the
        // failure, or nothing at all.
        SizeSpec spec = new SizeSpec();

        try {
            if (reader != null) {
                SizeSpecHandler saxHandler = new SizeSpecHandler(spec);
                reader.setContentHandler(saxHandler);
                reader.parse(new InputSource(new StringReader(sizesSpecXML)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return spec.toString();
    }
}
