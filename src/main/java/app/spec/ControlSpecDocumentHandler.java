/*
 * Builds a SpecCollector from a ControlSpec XML document as SAX events arrive. The root tag
 * creates the collector, and each section tag starts a new section handler that receives every
 * following start and end event until that section closes. Its spec is then added to the collector
 * and the handler is cleared. A section may only close after the root tag has opened, because the
 * collector is created there.
 */
package app.spec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ControlSpecDocumentHandler extends DefaultHandler {
	
	/**
	 * Stays null until the root tag opens, so getControlSpec returns null for a document without
	 * one.
	 */
	private SpecCollector controlSpec = null;
	/**
	 * Null between sections, so tags outside any section are not forwarded.
	 */
	private SpecHandler currentHandler = null;
	
	// Final tags used
	private final String controlSpecTag        = "ControlSpec";
	private final String hierarchySpecTag      = "HierarchySpec";
	private final String sizeSpecTag           = "SizeSpec";
	private final String colorSpecTag          = "ColorSpec";
	private final String celltextSpecTag       = "CelltextSpec";
	private final String filterSpecTag         = "FilterSpec";
	private final String filterGroupSpecTag    = "FilterGroupSpec";
	
	/**
	 * Constructor. Calls the super class
	 */
	public ControlSpecDocumentHandler() {
		super();
	}	
	
	/**
	 * Start of the XML parsing.
	 */
	@Override
	public void startDocument() throws SAXException {
		
	}
	
	/**
	 * Handler function of an open tags.
	 */
	@Override
	public void startElement(String uri, String localName, 
			                 String qName, Attributes attributes) throws SAXException {
		
		if (qName.equals(controlSpecTag)) {
	 			this.controlSpec = new SpecCollector();
		}
		else if (qName.equals(hierarchySpecTag)) {
			currentHandler = new HierarchySpecHandler();
		} else if (qName.equals(sizeSpecTag)) {
			currentHandler = new SizeSpecHandler();
		} else if (qName.equals(colorSpecTag)) {			
			currentHandler = new ColorSpecHandler();
		} else if (qName.equals(celltextSpecTag)) {
			currentHandler = new CelltextSpecHandler();
		} else if (qName.equals(filterSpecTag)) {
			currentHandler = new FilterSpecHandler();
		} else if (qName.equals(filterGroupSpecTag)) {
			currentHandler = new FilterGroupHandler();
		}

		// Forwards the section's own opening tag as well as its nested tags, so the handler sees
		// its attributes.
		if(currentHandler != null) {
			currentHandler.startElement(uri, localName, qName, attributes);
		}
	}

	/**
	 * Handler function for closing tags.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The root closing tag is never forwarded, even if a section is still open.
		if(currentHandler != null && !qName.equals(controlSpecTag)) {
			currentHandler.endElement(uri, localName, qName);
			// Nested closing tags are only forwarded, while the section's own closing tag also
			// finishes it.
			if(    qName.equals(hierarchySpecTag) 
				|| qName.equals(sizeSpecTag)
				|| qName.equals(colorSpecTag)
				|| qName.equals(celltextSpecTag)
				|| qName.equals(filterSpecTag)
				|| qName.equals(filterGroupSpecTag) ) {
				
				controlSpec.addSpec(currentHandler.getSpec());
				currentHandler  = null;
			}
		}
	}
    	
	/**
	 * Called when parsing ends.
	 */
	@Override
	public void endDocument() throws SAXException {
			
	}

	public SpecCollector getControlSpec() {
		return this.controlSpec;
	}
}
