/*
 * Parses spec strings with a non-validating SAX reader that skips external entities and external
 * DTDs. Each call uses a new ControlSpecDocumentHandler and returns its collector.
 */
package app.spec;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SpecParser {
	
	private XMLReader reader;
	
	public SpecParser() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		
		try {
			// Do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// If setup throws, reader stays null and each later parse returns null.
			reader = spf.newSAXParser().getXMLReader();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SpecCollector parse(String data) {
		ControlSpecDocumentHandler handler = new ControlSpecDocumentHandler();
		
		try {
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(data)));
		} catch (Exception e) {
			e.printStackTrace();
			// Null therefore means a failed parse, while a document without a root tag also yields
			// null.
			return null;
		}
		
		return handler.getControlSpec();
	}
}
