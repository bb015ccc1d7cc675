package app.spec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FilterGroupHandler extends SpecHandler {

    private FilterGroup filterGroup = null;
    private FilterDefHandler filterDefHandler = null;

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
        } else {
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
        if (filterDefHandler != null) {
            if (qualifiedName.equals(FILTER_DEF_TAG)) {
                filterDefHandler.endElement(uri, functionName, qualifiedName);
                filterGroup.addFilterDef(filterDefHandler.getFilterDef());
            }
        }
    }

    @Override
    public Object getSpec() {
        return filterGroup;
    }
}
