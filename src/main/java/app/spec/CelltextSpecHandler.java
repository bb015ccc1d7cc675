/*
 * Builds one TextValue from a SAX parse: each CelltextSpec element's "value" attribute is passed
 * to that object's setValue, closing tags are ignored, and getSpec hands the object back after
 * parsing.
 */
package app.spec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CelltextSpecHandler extends SpecHandler {
	
	private TextValue values = null;
	
	  // Final tags used
	private final String celltextSpecTag        = "CelltextSpec";

	public CelltextSpecHandler(){
		super();
		
		// Created once here, so every startElement call during a parse writes into the same
		// TextValue.
		values = new TextValue();
	}	

	/**
	 * Handler function of an open tags.
	 */
	@Override
	public void startElement(String uri, String localName, 
			                 String qName, Attributes attributes) throws SAXException {
		
		if (qName.equals(celltextSpecTag)) {
			// SAX Attributes.getValue returns null when the attribute is absent, so a CelltextSpec
			// tag without "value" passes null to setValue.
			values.setValue(attributes.getValue("value"));
		}			
	}
	
	/**
	 * Handler function for closing tags.
	 */
	@Override
	public void endElement(String uri, String localName,
               String qName) throws SAXException {}

	@Override
	public Object getSpec() {
		return values;
	}
	
}
