/*
 * A FilterDef with a label and one of five placement codes, numbered 1 to 5 by the constants
 * below. The position is given either as the int code itself or as a two-letter name that is
 * mapped to its code.
 */
package app.spec;

public class PositionedFilterDef extends FilterDef {

    private String label;
    private int position;

    private final static int TL = 1;
    private final static int TR = 2;
    private final static int CT = 3;
    private final static int BL = 4;
    private final static int BR = 5;

    public PositionedFilterDef(String group, String id, String attribute,
            String operation, String params[], boolean invert, String label,
            int position) {
        super(group, id, attribute, operation, params, invert);
        this.label = label;
        // The int is stored unchecked, so values outside 1 to 5 are kept as given.
        this.position = position;
    }

    public PositionedFilterDef(String group, String id, String attribute,
            String operation, String params[], boolean invert, String label,
            String position) {
        super(group, id, attribute, operation, params, invert);
        this.label = label;
        this.position = parsePosition(position);
    }

    public String getLabel() {
        return label;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Matching ignores case, so "tl" gives 1; null or any unknown name falls back to TR, which is
     * 2.
     */
    private int parsePosition(String position) {
        if ("TL".equalsIgnoreCase(position)) {
            return TL;
        } else if ("TR".equalsIgnoreCase(position)) {
            return TR;
        } else if ("CT".equalsIgnoreCase(position)) {
            return CT;
        } else if ("BL".equalsIgnoreCase(position)) {
            return BL;
        } else if ("BR".equalsIgnoreCase(position)) {
            return BR;
        } else {
            return TR;
        }
    }
}
