/*
 * Collects node coloring settings one setter at a time and renders them as a caret-separated spec
 * string in toString. The setters for range class, palette and attribute ignore null, so a missing
 * XML attribute keeps the current value. The four boolean setters take strings and treat only the
 * exact text "true" as true. Option codes build up in call order through appendOption.
 */
package app.spec;

public class NodeColorRange {

    private String name = null;
    private String rangeClass = null;
    private String palette = null;
    private String attribute = null;
    private String colorValue = null;
    private StringBuilder options = null;

    private boolean relative = false;
    private boolean stdev = false;
    private boolean original = false;
    private boolean autoColor = false;

    public void setName(String name) {
        this.name = name;
    }

    public void setRangeClass(String rangeClass) {
        if (rangeClass != null) {
            this.rangeClass = rangeClass;
        }
    }

    public void setPalette(String palette) {
        if (palette != null) {
            this.palette = palette;
        }
    }

    public void setAttribute(String attribute) {
        if (attribute != null) {
            this.attribute = attribute;
        }
    }

    /**
     * Null, "TRUE" and "1" all give false here, and the same holds for the three setters below.
     */
    public void setRelative(String relative) {
        this.relative = "true".equals(relative);
    }

    public void setStdev(String stdev) {
        this.stdev = "true".equals(stdev);
    }

    public void setOriginal(String original) {
        this.original = "true".equals(original);
    }

    public void setAutoColor(String autoColor) {
        this.autoColor = "true".equals(autoColor);
    }

    public void setColorValue(String colorValue) {
        this.colorValue = colorValue;
    }

    /**
     * Unknown names are skipped, and a name passed twice adds its code twice.
     */
    public void appendOption(String name) {
        String op = toOptionCode(name);

        if (op != null) {
            if (options == null) {
                options = new StringBuilder();
            }
            options.append(op);
        }
    }

    public String toSpecString() {
        return toString();
    }

    public boolean isOriginal() {
        return original;
    }

    public boolean isAutoColor() {
        return autoColor;
    }

    public boolean isRelative() {
        return relative;
    }

    public boolean isStdevUsed() {
        // This parses as (relative || attribute != null) ? true : stdev, so the stdev flag only
        // matters when relative is false and no attribute is set.
        return relative || attribute != null ? true : stdev;
    }

    public String getAttribute() {
        return attribute;
    }

    /**
     * Only autoColor adds a color part, which is "^cAUTO" when no value is set. For example, name
     * "heat", palette "RB", autoColor "true", and options stdev then invert give
     * "heat^NodeColorRangeEx^pRB^cAUTO^s^i". A null name prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();

        string.append(name);
        string.append("^");
        string.append(rangeClass == null ? "NodeColorRangeEx" : rangeClass);
        string.append("^p");
        string.append(palette == null ? "NONE" : palette);
        if (autoColor) {
            if (colorValue == null) {
                string.append("^cAUTO");
            } else {
                string.append("^c");
                string.append(colorValue);
            }
        }
        if (options != null) {
            string.append(options.toString());
        }

        return string.toString();
    }

    private String toOptionCode(String optionName) {
        if ("original".equals(optionName)) {
            return "^o";
        } else if ("stdev".equals(optionName)) {
            return "^s";
        } else if ("nodata_color".equals(optionName)) {
            return "^b";
        } else if ("invert".equals(optionName)) {
            return "^i";
        } else if ("relative".equals(optionName)) {
            return "^r";
        }

        return null;
    }
}
