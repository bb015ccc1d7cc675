/*
 * Pairs one FilterDef with a type and display settings; getFilterDef returns it unchanged or, for
 * the "indicator" and "popupnotes" types, rebuilt with the image path and location or the display
 * string added.
 */
package app.spec;

public class FilterSpec {

    private String type = null;
    private String imagePath = null;
    private String imageLocation = null;
    private String displayString = null;
    private FilterDef filterDef = null;

    public void setType(String type) {
        this.type = type;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    public void addFilterDef(FilterDef defn) {
        filterDef = defn;
    }

    public String getType() {
        return type;
    }

    public FilterDef getFilterDef() {
        FilterDef d = filterDef;
        // Each call builds a new object from the current fields, so setters called after
        // addFilterDef still take effect; matching is case-sensitive, and a null type returns the
        // stored def.
        if ("indicator".equals(type)) {
            return new PositionedFilterDef(d.getFilterGroup(), d.getId(), d.getAttribute(),
                    d.getOperation(), d.getParams(), d.isInvert(), imagePath, imageLocation);
        } else if ("popupnotes".equals(type)) {
            return new LabeledFilterDef(d.getFilterGroup(), d.getId(), d.getAttribute(),
                    d.getOperation(), d.getParams(), d.isInvert(), displayString);
        }
        return d;
    }
}
