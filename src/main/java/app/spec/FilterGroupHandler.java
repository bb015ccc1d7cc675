/*
 * Parses a FilterGroupSpec document into a FilterGroup. The root element's attributes set the
 * group's name, type and multiSelectOp. The image_path and image_location elements go to a
 * separate FilterSpec, and every other element is passed on to a FilterDefHandler. Each finished
 * definition is added to that FilterSpec, and whatever the FilterSpec then returns from
 * getFilterDef is added to the group.
 */
package app.spec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FilterGroupHandler extends SpecHandler {

    private FilterGroup filterGroup = null;
    private FilterDefHandler filterDefHandler = null;
    private FilterSpec defs = new FilterSpec(); // an indicator group's image

    private final String FILTER_GROUP_SPEC_TAG = "FilterGroupSpec";
    private final String FILTER_DEF_TAG = "FilterDef";

    public FilterGroupHandler() {
        filterGroup = new FilterGroup();
        filterDefHandler = null;
    }

    @Override
    public void startElement(String uri, String functionName,
            String qualifiedName, Attributes attributes) throws SAXException {
        if (qualifiedName.equals(FILTER_GROUP_SPEC_TAG)) {
            filterGroup.setName(attributes.getValue("name"));
            filterGroup.setType(attributes.getValue("type"));
            filterGroup.setMultiSelectOp(attributes.getValue("multiSelectOp"));
            defs.setType(attributes.getValue("type"));
        } else if (qualifiedName.equals("image_path")) {
            defs.setImagePath(attributes.getValue("value"));
        } else if (qualifiedName.equals("image_location")) {
            defs.setImageLocation(attributes.getValue("value"));
        } else {
            // A fresh FilterDefHandler per FilterDef gives each definition its own object and
            // param list. The param elements that follow reach it through the forwarding call
            // below.
            if (qualifiedName.equals(FILTER_DEF_TAG)) {
                filterDefHandler = new FilterDefHandler();
            }
            filterDefHandler.startElement(uri, functionName, qualifiedName,
                    attributes);
        }
    }

    @Override
    public void endElement(String uri, String functionName, String qualifiedName)
            throws SAXException {
        // Closing tags seen before the first FilterDef are ignored.
        if (filterDefHandler != null) {
            if (qualifiedName.equals(FILTER_DEF_TAG)) {
                filterDefHandler.endElement(uri, functionName, qualifiedName);
                defs.addFilterDef(filterDefHandler.getFilterDef());
                filterGroup.addFilterDef(defs.getFilterDef());
            }
        }
    }

    @Override
    public Object getSpec() {
        return filterGroup;
    }
}
