/*
 * Fills a SizeSpec from the attributes of the SizeSpec element and ignores all other elements and
 * every closing tag.
 */
package app.spec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SizeSpecHandler extends SpecHandler {

    private SizeSpec sizeSpec = null;

    private final String SIZE_SPEC_TAG = "SizeSpec";

    public SizeSpecHandler() {
        sizeSpec = new SizeSpec();
    }

    /**
     * Lets the caller supply the SizeSpec to fill, as SizeSpecParser does, so the caller keeps the
     * result without calling getSpec.
     */
    public SizeSpecHandler(SizeSpec sizeSpec) {
        this.sizeSpec = sizeSpec;
    }

    @Override
    public void startElement(String uri, String functionName,
            String qualifiedName, Attributes attributes) throws SAXException {
        if (qualifiedName.equals(SIZE_SPEC_TAG)) {
            // Absent attributes arrive as null, and the raw strings are handed to SizeSpec
            // unconverted.
            sizeSpec.setAttribute(attributes.getValue("attribute"));
            sizeSpec.setTransform(attributes.getValue("size_alg"));
            sizeSpec.setRange(attributes.getValue("cell_ratio"));
            sizeSpec.setInvert(attributes.getValue("invert"));
        }
    }

    @Override
    public void endElement(String uri, String functionName, String qualifiedName)
            throws SAXException {
    }

    @Override
    public Object getSpec() {
        return sizeSpec;
    }
}
