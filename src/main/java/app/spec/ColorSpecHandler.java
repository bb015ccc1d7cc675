/*
 * Fills one NodeColorRange while a SAX parser walks a color specification. A ColorSpec element's
 * attributes are copied into the range through its setters, and each option element adds option
 * names for its flag attributes set to "true". Closing tags do nothing, so the data builds up over
 * the whole parse and getSpec returns it.
 */
package app.spec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ColorSpecHandler extends SpecHandler {

	private NodeColorRange values = null;
	
	  // Final tags used
	private final String colorSpecTag        = "ColorSpec";
	private final String optionTag           = "option";
	private final String originelTag         = "original";
	private final String stdevTag            = "stdev";
	private final String nodataColorTag      = "nodata_color";
	private final String invertTag           = "invert";
	private final String relativeTag         = "relative";


	public ColorSpecHandler(){		
		super();	

		// Created only in the constructor, so reusing the handler for a second parse adds to the
		// first parse's data.
		values = new NodeColorRange();
	}
			
	/**
	 * Handler function of an open tags.
	 */
	@Override
	public void startElement(String uri, String localName, 
			                 String qName, Attributes attributes) throws SAXException {
		
		if (qName.equals(colorSpecTag)) {
			values.setName(attributes.getValue("attribute"));
			values.setRangeClass(attributes.getValue("color_method"));
			values.setPalette(attributes.getValue("color_range"));
			values.setRelative(attributes.getValue("enum"));
			values.setStdev(attributes.getValue("override"));
			values.setAttribute(attributes.getValue("color_points"));
			values.setOriginal(attributes.getValue("group_color"));
			values.setAutoColor(attributes.getValue("colorblind"));
			values.setColorValue(attributes.getValue("colorblind_range"));
		} else if (qName.equals(optionTag)) {
			// The "true" literal goes first so a missing attribute (null) adds nothing; only the
			// exact lowercase "true" counts. For example, <option invert="true" original="true"/>
			// appends "original" and then "invert", in the order of these checks.
			if("true".equals(attributes.getValue(originelTag)))
				values.appendOption("original");
			if("true".equals(attributes.getValue(stdevTag)))
				values.appendOption("stdev");
			if("true".equals(attributes.getValue(nodataColorTag)))
				values.appendOption("nodata_color");
			if("true".equals(attributes.getValue(invertTag)))
				values.appendOption("invert");
			if("true".equals(attributes.getValue(relativeTag)))
				values.appendOption("relative");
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
		// Returns the same object the handler has been changing, not a copy.
		return values;
	}
}
