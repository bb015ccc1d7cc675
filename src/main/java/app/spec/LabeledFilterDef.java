/*
 * Adds a display label, fixed at construction, to a FilterDef; all other fields work as in the
 * parent class.
 */
package app.spec;

public class LabeledFilterDef extends FilterDef {

    private String label;

    public LabeledFilterDef(String group, String id, String attribute,
            String operation, String params[], boolean invert, String label) {
        super(group, id, attribute, operation, params, invert);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
