/*
 * Gathers the results of several spec parses in one place. addSpec sorts each object by its
 * runtime type. A HashMap of GroupSpec entries, a SizeSpec, a NodeColorRange and a TextValue each
 * replace the previous one of their kind, while FilterSpec and FilterGroup objects are appended in
 * arrival order. The getters expose what has been collected, and formatGroupSpecs renders the
 * group map.
 */
package app.spec;

import java.util.HashMap;
import java.util.Vector;

public class SpecCollector {

    private HashMap<String, GroupSpec> groups = null;
    private SizeSpec sizeSpec = null;
    private NodeColorRange nodeColorRange = null;
    private TextValue textValue = null;
    private Vector<FilterSpec> filterSpecs = null;
    private Vector<FilterGroup> filterGroups = null;

    public SpecCollector() {
        filterSpecs = new Vector<FilterSpec>();
        filterGroups = new Vector<FilterGroup>();
    }

    /**
     * Null, or an object of any other type, matches no branch and is dropped silently.
     */
    public void addSpec(Object obj) {
        if (obj instanceof HashMap) {
            groups = (HashMap) obj;
        } else if (obj instanceof SizeSpec) {
            sizeSpec = (SizeSpec) obj;
        } else if (obj instanceof NodeColorRange) {
            nodeColorRange = (NodeColorRange) obj;
        } else if (obj instanceof TextValue) {
            textValue = (TextValue) obj;
        } else if (obj instanceof FilterSpec) {
            filterSpecs.add((FilterSpec) obj);
        } else if (obj instanceof FilterGroup) {
            filterGroups.add((FilterGroup) obj);
        }
    }

    /**
     * Returns null when no map was ever added, unlike HierarchySpecParser, which returns an empty
     * string.
     */
    public String formatGroupSpecs() {
        return formatGroups(groups);
    }

    public SizeSpec getSizeSpec() {
        return sizeSpec;
    }

    public NodeColorRange getNodeColorRange() {
        return nodeColorRange;
    }

    public TextValue getTextValue() {
        return textValue;
    }

    public Vector<FilterSpec> getFilterSpecs() {
        return filterSpecs;
    }

    public Vector<FilterGroup> getFilterGroups() {
        return filterGroups;
    }

    private String formatGroups(HashMap<String, GroupSpec> groups) {
        if (groups == null) {
            return null;
        }

        StringBuilder groupSpecStr = new StringBuilder();

        // With one group, the first key found from "1" to "5" wins, and "`atLevel=" with its level
        // is added above level 1; for example, only "2" gives g2`atLevel=2.
        if (groups.size() == 1) {
            for (int i = 1; i < 6; i++) {
                GroupSpec group = (GroupSpec) groups.get(String.valueOf(i));
                if (group != null) {
                    groupSpecStr.append(group.toString());
                    if (i > 1) {
                        groupSpecStr.append("`atLevel=").append(i);
                    }
                    break;
                }
            }
        } else {
            // Otherwise, groups from key "1" upward are joined with "^" until a key is missing.
            for (int i = 1; i > 0; i++) {

                GroupSpec group = (GroupSpec) groups.get(String.valueOf(i));
                if (group != null) {
                    if (i == 1) {
                        groupSpecStr.append(group.toString());
                    } else {
                        groupSpecStr.append("^").append(group.toString());
                    }
                } else {
                    break;
                }
            }
        }

        return groupSpecStr.toString();
    }
}
