/*
 * Parses a FilterSpec document into a FilterSpec. The root element sets the spec's type, and that
 * type decides which extra elements are read: image_path and image_location only for "indicator",
 * and display_string only for "popupnotes". Everything else, including those elements under a
 * different type, is forwarded to one FilterDefHandler. Its definition is added to the spec at
 * each FilterDef closing tag.
 */
package app.spec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FilterSpecHandler extends SpecHandler {

    private FilterSpec spec = null;
    private FilterDefHandler defHandler = null;

    private final String FILTER_SPEC_TAG = "FilterSpec";
    private final String FILTER_DEF_TAG = "FilterDef";

    private final String IMAGE_PATH_TAG = "image_path";
    private final String IMAGE_LOCATION_TAG = "image_location";
    private final String DISPLAY_STRING_TAG = "display_string";

    public FilterSpecHandler() {
        spec = new FilterSpec();
        defHandler = new FilterDefHandler();
    }

    @Override
    public void startElement(String uri, String functionName,
            String qualifiedName, Attributes attributes) throws SAXException {
        if (qualifiedName.equals(FILTER_SPEC_TAG)) {
            // The root opens before its children, so the type checks in the branches below compare
            // against this value.
            spec.setType(attributes.getValue("type"));
        } else if (qualifiedName.equals(IMAGE_PATH_TAG)
                && "indicator".equals(spec.getType())) {
            spec.setImagePath(attributes.getValue("value"));
        } else if (qualifiedName.equals(IMAGE_LOCATION_TAG)
                && "indicator".equals(spec.getType())) {
            spec.setImageLocation(attributes.getValue("value"));
        } else if (qualifiedName.equals(DISPLAY_STRING_TAG)
                && "popupnotes".equals(spec.getType())) {
            spec.setDisplayString(attributes.getValue("value"));
        } else {
            // FilterDefHandler only acts on FilterDef and param, so forwarded elements with other
            // names have no effect there.
            defHandler.startElement(uri, functionName, qualifiedName,
                    attributes);
        }
    }

    @Override
    public void endElement(String uri, String functionName, String qualifiedName)
            throws SAXException {
        if (qualifiedName.equals(FILTER_DEF_TAG)) {
            defHandler.endElement(uri, functionName, qualifiedName);
            spec.addFilterDef(defHandler.getFilterDef());
        }
    }

    @Override
    public Object getSpec() {
        return spec;
    }
}
