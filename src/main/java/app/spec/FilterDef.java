/*
 * Holds one filter definition as plain mutable fields: its group, id, attribute, operation,
 * parameter list and an invert flag. Values arrive either all at once through the full constructor
 * or one at a time through setters, the way FilterDefHandler fills it attribute by attribute.
 */
package app.spec;

public class FilterDef {

    private String filterGroup;
    private String id;
    private String attribute;
    private String operation;
    /**
     * The array is kept by reference, so the constructor, setParams and getParams all share the
     * caller's array, and changes to it show through.
     */
    private String params[];
    private boolean invert;

    /**
     * This is the starting point for FilterDefHandler, which fills the fields as attributes are
     * read.
     */
    public FilterDef() {
        filterGroup = null;
        id = null;
        attribute = null;
        operation = null;
        params = null;
        invert = false;
    }

    public FilterDef(String group, String id, String attribute,
            String operation, String params[], boolean invert) {
        this.filterGroup = group;
        this.id = id;
        this.attribute = attribute;
        this.operation = operation;
        this.params = params;
        this.invert = invert;
    }

    public String getFilterGroup() {
        return filterGroup;
    }

    public String getId() {
        return id;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getOperation() {
        return operation;
    }

    public String[] getParams() {
        return params;
    }

    public boolean isInvert() {
        return invert;
    }

    public void setFilterGroup(String filterGroup) {
        this.filterGroup = filterGroup;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public void setParams(String params[]) {
        this.params = params;
    }
}
