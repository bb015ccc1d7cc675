/*
 * Parses a hierarchy specification from SAX events into a map of GroupSpec objects keyed by level.
 * The outer handler ignores the HierarchySpec root and opens a new GroupSpecHandler at each
 * GroupSpec start tag, then forwards every nested event to it. That handler in turn opens a
 * SubGroupSpecHandler for each SubGroupSpec and forwards the sub-group's child elements. A group
 * enters the map only when its end tag arrives, and a sub-group is attached to its group only at
 * its own end tag; getSpec returns the map filled in place.
 */
package app.spec;

import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HierarchySpecHandler extends SpecHandler {

    private HashMap<String, GroupSpec> groups = null;
    private GroupSpecHandler groupHandler = null;

    private final String HIERARCHY_SPEC_TAG = "HierarchySpec";
    private final String GROUP_SPEC_TAG = "GroupSpec";

    public HierarchySpecHandler() {
        groups = new HashMap<>();
    }

    /**
     * The given map is filled directly, so parsed groups appear in the caller's map and replace
     * existing entries with the same level.
     */
    public HierarchySpecHandler(HashMap<String, GroupSpec> groups) {
        this.groups = groups;
    }

    @Override
    public void startDocument() throws SAXException {
        System.out.println("startDocument...");
    }

    @Override
    public void startElement(String uri, String functionName,
            String qualifiedName, Attributes attributes) throws SAXException {
        // Every element other than the root is expected inside a GroupSpec, since its events go to
        // the handler created at the GroupSpec start tag.
        if (!qualifiedName.equals(HIERARCHY_SPEC_TAG)) {
            if (qualifiedName.equals(GROUP_SPEC_TAG)) {
                groupHandler = new GroupSpecHandler(groups);
            }
            groupHandler.startElement(uri, functionName, qualifiedName,
                    attributes);
        }
    }

    @Override
    public void endElement(String uri, String functionName, String qualifiedName)
            throws SAXException {
        // The end tag is forwarded before the handler is cleared so that the GroupSpec end can
        // store its group first.
        if (!qualifiedName.equals(HIERARCHY_SPEC_TAG)) {
            groupHandler.endElement(uri, functionName, qualifiedName);
            if (qualifiedName.equals(GROUP_SPEC_TAG)) {
                groupHandler = null;
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        System.out.println("endDocument...");
    }

    @Override
    public Object getSpec() {
        return groups;
    }

    /**
     * Builds one GroupSpec from its start-tag attributes and its option and SubGroupSpec children,
     * and stores it when the group closes.
     */
    class GroupSpecHandler extends DefaultHandler {

        private HashMap<String, GroupSpec> groups = null;
        private GroupSpec group = null;
        private SubGroupSpecHandler subGroupHandler = null;

        private final String GROUP_SPEC_TAG = "GroupSpec";
        private final String SUB_GROUP_SPEC_TAG = "SubGroupSpec";
        private final String OPTION_TAG = "option";

        public GroupSpecHandler(HashMap<String, GroupSpec> groups) {
            this.groups = groups;
        }

        @Override
        public void startElement(String uri, String functionName,
                String qualifiedName, Attributes attributes)
                throws SAXException {
            if (qualifiedName.equals(GROUP_SPEC_TAG)) {
                group = new GroupSpec();
                String attribute = attributes.getValue("attribute");
                String level = attributes.getValue("level");
                // Only the exact string "true" enables auto-enumeration; a missing attribute
                // leaves it off.
                boolean autoEnum = "true".equals(attributes.getValue("enum"));
                String defDataFile = attributes.getValue("gpdataFile");
                String groupSource = defDataFile;
                if (level != null) {
                    group.setLevel(level);
                }
                group.setName(attribute);
                group.setAutoEnum(autoEnum);
                // A gpdataFile attribute makes toString emit the group-source form, which takes
                // precedence over auto-enumeration.
                if (groupSource != null) {
                    group.setGroupSource(groupSource);
                }
            } else if (qualifiedName.equals(OPTION_TAG)) {
                // Every attribute name becomes an option key. setOptions keeps only the names it
                // can shorten and replaces values from any earlier option element.
                HashMap options = new HashMap<String, String>();
                for (int i = 0; i < attributes.getLength(); i++) {
                    String key = attributes.getQName(i);
                    String value = attributes.getValue(i);
                    options.put(key, value);
                }
                group.setOptions(options);
            } else {
                // Label, description, operation and param tags arrive here and go to the handler
                // opened at the enclosing SubGroupSpec start tag.
                if (qualifiedName.equals(SUB_GROUP_SPEC_TAG)) {
                    subGroupHandler = new SubGroupSpecHandler(group);
                }
                subGroupHandler.startElement(uri, functionName, qualifiedName,
                        attributes);
            }
        }

        @Override
        public void endElement(String uri, String functionName,
                String qualifiedName) throws SAXException {
            // End tags of label, param and similar children are ignored, because the sub-group
            // handler acts only on the SubGroupSpec end tag.
            if (qualifiedName.equals(SUB_GROUP_SPEC_TAG)) {
                subGroupHandler.endElement(uri, functionName, qualifiedName);
                subGroupHandler = null;
            } else if (qualifiedName.equals(GROUP_SPEC_TAG)) {
                // Keyed by level, so a later group with the same level (default "1") overwrites an
                // earlier one.
                groups.put(group.getLevel(), group);
                System.out.println("groupSpec: " + group.toString());
            }
        }
    }

    /**
     * Collects one sub-group's label, description, operation and ordered params, then appends the
     * sub-group to the owning group when the SubGroupSpec closes.
     */
    class SubGroupSpecHandler extends DefaultHandler {

        private GroupSpec group = null;
        private SubGroupSpec subGroup = null;
        private Vector<String> params = null;

        private final String SUB_GROUP_SPEC_TAG = "SubGroupSpec";
        private final String LABEL_TAG = "label";
        private final String DESCRIPTION_TAG = "description";
        private final String OPERATION_TAG = "operation";
        private final String PARAM_TAG = "param";

        public SubGroupSpecHandler(GroupSpec group) {
            this.group = group;
        }

        @Override
        public void startElement(String uri, String functionName,
                String qualifiedName, Attributes attributes)
                throws SAXException {
            if (qualifiedName.equals(SUB_GROUP_SPEC_TAG)) {
                subGroup = new SubGroupSpec();
                // A fresh list per sub-group keeps parameters from carrying over between sibling
                // sub-groups.
                params = new Vector<>();
            } else if (qualifiedName.equals(LABEL_TAG)) {
                // Repeated label, description or operation tags overwrite the earlier value, while
                // param tags accumulate in document order.
                subGroup.setLabel(attributes.getValue("value"));
            } else if (qualifiedName.equals(DESCRIPTION_TAG)) {
                subGroup.setDescription(attributes.getValue("value"));
            } else if (qualifiedName.equals(OPERATION_TAG)) {
                subGroup.setOperation(attributes.getValue("value"));
            } else if (qualifiedName.equals(PARAM_TAG)) {
                params.add(attributes.getValue("value"));
            }
        }

        @Override
        public void endElement(String uri, String functionName,
                String qualifiedName) throws SAXException {
            if (qualifiedName.equals(SUB_GROUP_SPEC_TAG)) {
                // Params are copied in before the sub-group is attached, so the group's rendering
                // includes them.
                subGroup.setParams(params);
                System.out.println("subGroup: " + subGroup.toString());
                group.addSubGroup(subGroup);
            }
        }
    }
}
