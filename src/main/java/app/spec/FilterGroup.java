/*
 * Holds a filter group's name, type and multiSelectOp strings plus an ordered list of its
 * FilterDef entries, which FilterGroupHandler fills while parsing.
 */
package app.spec;

import java.util.Vector;

public class FilterGroup {

    private String name = null;
    private String type = null;
    private String multiSelectOp = null;
    private Vector<FilterDef> filterDefs = new Vector<FilterDef>();

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMultiSelectOp(String op) {
        multiSelectOp = op;
    }

    public void addFilterDef(FilterDef defn) {
        filterDefs.add(defn);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getMultiSelectOp() {
        return multiSelectOp;
    }

    /**
     * Returns the live Vector, so a caller that adds or removes entries changes the group itself.
     */
    public Vector<FilterDef> getFilterDefs() {
        return filterDefs;
    }
}
