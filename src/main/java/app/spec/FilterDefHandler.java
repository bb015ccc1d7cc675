/*
 * Builds one FilterDef from SAX events. The FilterDef element's attributes fill its scalar fields,
 * and each param element's value is collected in document order. When the FilterDef element
 * closes, the collected values are copied into the definition's params array. FilterSpecHandler
 * and FilterGroupHandler forward their events here instead of registering this handler with a
 * reader.
 */
package app.spec;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FilterDefHandler extends DefaultHandler {

    private FilterDef filterDef = null;
    private Vector<String> params = null;

    private final String FILTER_DEF_TAG = "FilterDef";
    private final String PARAM_TAG = "param";

    public FilterDefHandler() {
        filterDef = new FilterDef();
        params = new Vector<String>();
    }

    public FilterDef getFilterDef() {
        return filterDef;
    }

    @Override
    public void startElement(String uri, String functionName,
            String qualifiedName, Attributes attributes) throws SAXException {
        if (qualifiedName.equals(FILTER_DEF_TAG)) {
            filterDef.setFilterGroup(attributes.getValue("filterGroup"));
            filterDef.setId(attributes.getValue("id"));
            filterDef.setAttribute(attributes.getValue("attribute"));
            filterDef.setOperation(attributes.getValue("operation"));

            // An absent invert attribute leaves the earlier value. When it is present, only the
            // exact string "true" sets the flag, so "True" or "yes" give false.
            String invert = attributes.getValue("invert");
            if (invert != null) {
                filterDef.setInvert("true".equals(attributes.getValue("invert")));
            }
        } else if (qualifiedName.equals(PARAM_TAG)) {
            // A missing value attribute adds null. The list is never cleared, so one handler keeps
            // collecting across every param it sees.
            params.add(attributes.getValue("value"));
        }
    }

    @Override
    public void endElement(String uri, String functionName, String qualifiedName)
            throws SAXException {
        if (qualifiedName.equals(FILTER_DEF_TAG)) {
            // With no params this gives a zero-length array, not null.
            String array[] = new String[params.size()];
            filterDef.setParams(params.toArray(array));
        }
    }
}
