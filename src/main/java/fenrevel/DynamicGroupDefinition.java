/*
 * Defines one level of a grouping hierarchy as parallel per-spec arrays (title, description,
 * operator, range values, comparison function, child definition), filled from text by setOptions,
 * setCompareVals and addDefinition. buildGroupLevel then turns each spec into a GroupNode under a
 * given parent, copies the display options onto it, and recurses into an explicit child definition
 * or the next definition in a master list. A shared table keyed by definition lets a definition
 * reached twice reuse its node array instead of building it again. isInGroup later tests a value
 * against the operator and range values copied onto each node. setCompareVals and setDateFormat
 * must run before addDefinition, because value parsing reads compareVals[0] and the date format.
 */
package fenrevel;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class   DynamicGroupDefinition implements Cloneable
{

    String groupName;
    /**
     * Data value titles; setCompareVals checks that each one exists, buildGroupLevel hands them to
     * the parent node as its enumerations, and the first one selects the data type used to map
     * enumerated values.
     */
    String[] compareVals;
    /**
     * When set, element i is the Node whose values and data seed the node built for spec i, so it
     * needs at least as many elements as there are specs.
     */
    FastVector nodeTemplates = null;

    //options
    Color fillColor = null;
    /**
     * Each option below uses -1 or null to mean unset; buildGroupLevel copies only options that
     * differ from that marker.
     */
    int gap = -1;
    int labelPrecision = -1;
    int labelAlign = -1;
    Color labelColor = null;
    String labelFont = null;
    Color shadowColor = null;
    int labelDepth = -1;
    Color borderColor = null;
    Color dividerColor = null;
    int decimals = -1;
    String annotation = null;
    int annotationSize = -1;


    boolean isLeaf = false;	//set when constructed without any specs;
    //not treated as an "option".


    String text;
    String label;
    DynamicGroupDefinition parent = null;
    /**
     * children through rangeValues are parallel arrays indexed by spec number and sized together
     * by reset.
     */
    DynamicGroupDefinition[] children;
    String[] titles;
    String[] descriptions;
    int[] operators;
    ComparisonFunctionInterface[] comparisonFunctions;
    double[][] rangeValues;

    /**
     * Operator codes are grouped in ranges that addDefinition relies on: below 10 takes one value,
     * 10 to 19 an interval of two bounds, 20 to 29 a list or a function, and 30 takes no values.
     */
    static final int OP_LT = 0;
    static final int OP_LTE = 1;
    static final int OP_GT = 2;
    static final int OP_GTE = 3;
    static final int OP_EQ = 4;
    static final int OP_NEQ = 5;
    static final int OP_OPEN_OPEN = 10;
    static final int OP_OPEN_CLOSED = 11;
    static final int OP_CLOSED_OPEN = 12;
    static final int OP_CLOSED_CLOSED = 13;
    static final int OP_SET = 20;
    static final int OP_FUNCTION = 21;
    static final int OP_ELSE = 30;

    private SimpleDateFormat dateFormat = null;

    /**
     * A numberOfSpecs of -1 marks a leaf and leaves the spec arrays null, so reset must run before
     * addDefinition, clone or buildGroupLevel is used on it.
     */
    public DynamicGroupDefinition(String groupName, int numberOfSpecs) {
        this.groupName = groupName;
        if (numberOfSpecs != -1) {
            reset(numberOfSpecs);
        } else {
            isLeaf = true;
        }
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }


    /**
     * Replaces every spec array, discarding earlier specs; operators start at 0, which equals
     * OP_LT, until addDefinition sets each entry.
     */
    public void reset(int numberOfSpecs) {
        children = new DynamicGroupDefinition[numberOfSpecs];
        titles = new String[numberOfSpecs];
        descriptions = new String[numberOfSpecs];
        operators = new int[numberOfSpecs];
        comparisonFunctions = new ComparisonFunctionInterface[numberOfSpecs];
        rangeValues = new double[numberOfSpecs][];
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The shallow copy shares every array with this object except children, which gets a fresh
        // array of the same length with all entries null. It needs children to be allocated, so a
        // leaf built with -1 cannot be cloned.
        DynamicGroupDefinition copy = (DynamicGroupDefinition) super.clone();
        copy.children = new DynamicGroupDefinition[copy.children.length];
        return copy;
    }

    /**
     * Tests the first value against the operator and range values stored on the node.
     */
    public static boolean isInGroup(double[] value, GroupNode leaf) {
        // The operator is read from leaf.index, which buildGroupLevel copied from operators[i].
        // Any other code, including -1 for a spec given no operator, falls through and yields
        // false. Example: for OP_CLOSED_OPEN with range values {10, 20}, a value of 10 matches and
        // 20 does not.
        switch (leaf.index) {
            case OP_LT:
                // A value of negative infinity never matches LT or LTE, though it is below every
                // bound.
                return (value[0] != Double.NEGATIVE_INFINITY) && (value[0] < leaf.rangeValues[0]);
            case OP_LTE:
                return (value[0] != Double.NEGATIVE_INFINITY) && (value[0] <= leaf.rangeValues[0]);
            case OP_GT:
                return (value[0] > leaf.rangeValues[0]);
            case OP_GTE:
                return (value[0] >= leaf.rangeValues[0]);
            case OP_EQ:
                return (value[0] == leaf.rangeValues[0]);
            case OP_NEQ:
                return (value[0] != leaf.rangeValues[0]);
            case OP_OPEN_OPEN:
                return (value[0] > leaf.rangeValues[0]) && (value[0] < leaf.rangeValues[1]);
            case OP_OPEN_CLOSED:
                return (value[0] > leaf.rangeValues[0]) && (value[0] <= leaf.rangeValues[1]);
            case OP_CLOSED_OPEN:
                return (value[0] >= leaf.rangeValues[0]) && (value[0] < leaf.rangeValues[1]);
            case OP_CLOSED_CLOSED:
                return (value[0] >= leaf.rangeValues[0]) && (value[0] <= leaf.rangeValues[1]);
            case OP_SET:
                for (int i = 0; i < leaf.rangeValues.length; i++) {
                    if (value[0] == leaf.rangeValues[i]) {
                        return true;
                    }
                }
                return false;
            case OP_FUNCTION:
                // Only this case passes the whole value array and not just value[0].
                return (leaf.comparisonFunction.compareValues(value, leaf.rangeValues));
            case OP_ELSE:
                return true;

        }
        return false;
    }


    /**
     * Installs the new node array on parent before building it and registers it in masterNodeTable
     * before recursing, so a definition reached again through another branch reuses the same
     * array. Returns compareVals, which the caller stores as the parent node's enumerations.
     * definitionNumber indexes the definition to use next for specs without an explicit child.
     */
    public String[] buildGroupLevel(GroupNode parent, FastHashtable masterNodeTable, FastVector definitionsMasterArray, int definitionNumber) throws Exception {
        GroupNode[] newLevelGroupNodes = new GroupNode[children.length];
        parent.children = newLevelGroupNodes;

        masterNodeTable.put(this, newLevelGroupNodes);

        for (int i = 0; i < newLevelGroupNodes.length; i++) {
            newLevelGroupNodes[i] = new GroupNode(parent);
            if (nodeTemplates != null) {
                Node nodeTemplate = (Node) nodeTemplates.elementAt(i);
                // Copies the template values and data so later changes to a node do not reach the
                // shared template.
                newLevelGroupNodes[i].values = (double[]) nodeTemplate.values.clone();
                newLevelGroupNodes[i].data = nodeTemplate.data.duplicate();
                // initRanges runs after the template values are in place, so the node is set up
                // from the copied values.
                newLevelGroupNodes[i].initRanges();
            }

            if (titles[i] != null)
            {
                newLevelGroupNodes[i].data.put("TITLE", titles[i]);
            }
            if (descriptions[i] != null)
            {
                newLevelGroupNodes[i].data.put("DESC", descriptions[i]);
            }

            newLevelGroupNodes[i].groupDefName = groupName;

            newLevelGroupNodes[i].index = operators[i];
            newLevelGroupNodes[i].comparisonFunction = comparisonFunctions[i];
            newLevelGroupNodes[i].rangeValues = rangeValues[i];


            // An explicit child definition takes precedence; the master list is consulted only
            // when this spec has none.
            if (children[i] != null) { //explicit child definition
                GroupNode[] groupNodes = (GroupNode[]) masterNodeTable.get(children[i]);

                // A null lookup means the child has not been built yet, so its level is built now
                // under this node. Otherwise the node only points at the existing array.
                if (groupNodes == null) { //if not already done
                    newLevelGroupNodes[i].enumerations = children[i].buildGroupLevel(newLevelGroupNodes[i], masterNodeTable, definitionsMasterArray, definitionNumber);
                } else { //have used before
                    newLevelGroupNodes[i].children = groupNodes;
                    newLevelGroupNodes[i].enumerations = children[i].compareVals;
                }
            }
            else { //no child definition: continue with the next definition, if any
                // When the list is exhausted, the node gets no children and becomes a leaf of the
                // built tree.
                if (definitionNumber < definitionsMasterArray.size()) {
                    DynamicGroupDefinition nextDef = (DynamicGroupDefinition) (definitionsMasterArray.elementAt(definitionNumber));

                    GroupNode[] groupNodes = (GroupNode[]) masterNodeTable.get(nextDef);

                    if (groupNodes == null) //if not already done
                    {
                        // The next call receives definitionNumber + 1, so every recursion down
                        // this path moves one step further through the master list.
                        newLevelGroupNodes[i].enumerations = nextDef.buildGroupLevel(newLevelGroupNodes[i], masterNodeTable, definitionsMasterArray, definitionNumber + 1);
                    } else { //have used before
                        newLevelGroupNodes[i].children = groupNodes;
                        newLevelGroupNodes[i].enumerations = nextDef.compareVals;
                    }
                }
            }




            //-----assign options to nodes-----
            if (labelFont != null) {
                newLevelGroupNodes[i].userObject = labelFont;
            }
            if (fillColor != null) {
                newLevelGroupNodes[i].selectedColor = fillColor;
            }
            if (gap != -1) {
                newLevelGroupNodes[i].margin = gap;
            }
            if (labelAlign != -1) {
                newLevelGroupNodes[i].depth2 = labelAlign;
            }
            if (labelColor != null) {
                newLevelGroupNodes[i].fillColor = labelColor;
            }
            if (labelDepth != -1) {
                newLevelGroupNodes[i].groupType = labelDepth;
            }
            if (shadowColor != null) {
                newLevelGroupNodes[i].borderColor = shadowColor;
            }
            if (borderColor != null) {
                newLevelGroupNodes[i].labelColor = borderColor;
            }
            if (dividerColor != null) {
                newLevelGroupNodes[i].highlightColor = dividerColor;
            }
            if (decimals != -1) {
                newLevelGroupNodes[i].sortIndex = decimals;
            }
            if (labelPrecision != -1) {
                newLevelGroupNodes[i].labelDepth = labelPrecision;
            }
            if (annotation != null) {
                newLevelGroupNodes[i].title = annotation;
            }
            if (annotationSize != -1) {
                newLevelGroupNodes[i].sortMode = annotationSize;
            }
            //-----end-----
        }





        return compareVals;
    }


    public void setDefaults(FastHashtable defaultTable) {
        // Each Integer entry is unboxed, so a table missing GAP_KEY, LABEL_ALIGN_KEY,
        // LABEL_DEPTH_KEY or ANNOTATION_SIZE_KEY throws a NullPointerException.
        fillColor = (Color) defaultTable.get(Statics.FILL_COLOR_KEY);
        gap = ((Integer) defaultTable.get(Statics.GAP_KEY)).intValue();
        labelAlign = ((Integer) defaultTable.get(Statics.LABEL_ALIGN_KEY)).intValue();
        labelColor = (Color) defaultTable.get(Statics.LABEL_COLOR_KEY);
        labelFont = (String) defaultTable.get(Statics.LABEL_FONT_KEY);
        shadowColor = (Color) defaultTable.get(Statics.SHADOW_COLOR_KEY);
        labelDepth = ((Integer) defaultTable.get(Statics.LABEL_DEPTH_KEY)).intValue();
        // decimals and labelPrecision are always reset to unset and are not taken from the table.
        decimals = -1;
        labelPrecision = -1;
        annotation = (String) defaultTable.get(Statics.ANNOTATION_KEY);
        annotationSize = ((Integer) defaultTable.get(Statics.ANNOTATION_SIZE_KEY)).intValue();
        borderColor = (Color) defaultTable.get(Statics.BORDER_COLOR_KEY);
        dividerColor = (Color) defaultTable.get(Statics.DIVIDER_COLOR_KEY);
    }

    /**
     * Applies comma-separated options chosen by their first one or two letters. The value starts
     * after one separator character, at index 2 for one-letter keys and index 3 for two-letter
     * keys. For example, "c=FF0000" gives fillColor 0xFF0000 and "g=30" gives gap 20. Unknown keys
     * are ignored.
     */
    public void setOptions(String optionString, FieldApplet parent, DynamicHierarchyGroupGenerator parentGroupGenerator) {
        FastStringTokenizer st = new FastStringTokenizer(optionString, ",");
        while (st.hasMoreTokens()) {
            String oneOption = st.nextToken();
            oneOption = oneOption.trim();
            // A malformed token, such as an empty one or a bad hex value, is reported and skipped
            // while earlier and later tokens still apply.
            try {
                switch (oneOption.charAt(0)) {
                    case 'c':	//fillColor
                        fillColor = new Color(Integer.parseInt(oneOption.substring(2), 16));
                        break;
                    case 'g':
                        gap = clamp(Integer.parseInt(oneOption.substring(2)), 0, 20);
                        break;
                    case 'l':
                        switch (oneOption.charAt(1)) {
                            case 'l':	//labelAlign
                                // Any alignment other than "center", in any case, selects 0.
                                if (oneOption.substring(3).equalsIgnoreCase("center")) {
                                    labelAlign = 1;
                                } else {
                                    labelAlign = 0;
                                }
                                break;
                            case 'c':	//labelColor
                                labelColor = new Color(Integer.parseInt(oneOption.substring(3), 16));
                                break;
                            case 'f':	//labelFont
                                labelFont = oneOption.substring(3);
                                break;
                            case 's':	//shadowColor
                                shadowColor = new Color(Integer.parseInt(oneOption.substring(3), 16));
                                break;
                            case 'd': //labelDepth
                                labelDepth = clamp(Integer.parseInt(oneOption.substring(3)), 0, 6);
                                break;
                            case 'n':
                                labelPrecision = clamp(Integer.parseInt(oneOption.substring(3)), 0, 4);
                                break;
                        }
                        break;
                    case 'n':
                        switch (oneOption.charAt(1)) {
                            case'b':
                                borderColor = new Color(Integer.parseInt(oneOption.substring(3), 16));
                                break;
                            case 'd':
                                dividerColor = new Color(Integer.parseInt(oneOption.substring(3), 16));
                                break;
                        }
                        break;
                    case 'a':
                        switch (oneOption.charAt(1)) {
                            case 'n':
                                annotation = oneOption.substring(3);
                                break;
                            case 'd':
                                annotationSize = Integer.parseInt(oneOption.substring(3));
                                break;
                        }
                        break;
                    case 'd':
                        // Values are clamped to 2 through 5, so "d=0" gives 2.
                        decimals = clamp(Integer.parseInt(oneOption.substring(2)), 2, 5);
                        break;

                }
            }
            catch (Exception e) {
                System.err.println("Error in group options (ignored): '" + oneOption + "' in '" + optionString + "'");
            }
        }
    }

    public void setCompareVals(String compareVals_s, FieldApplet parentApplet) throws Exception {
        // The literal "NONE" gives an empty list.
        if (compareVals_s.equals("NONE")) {
            compareVals = new String[0];
            return;
        }
        FastStringTokenizer st = new FastStringTokenizer(compareVals_s, ",");
        compareVals = new String[st.countTokens()];
        for (int i = 0; i < compareVals.length; ++i) {
            compareVals[i] = st.nextToken();
            int idx = parentApplet.getValueIndex(compareVals[i]);
            // Throws on the first unknown title, leaving compareVals partly filled.
            if (idx == -1) {
                throw new Exception("data value '" + compareVals[i] + "' does not exist");
            }
        }
    }


    /**
     * Parses "title;description;operator;values" for spec i.
     */
    public void addDefinition(int i, DynamicGroupDefinition nextGroupDefinition, String comparisonParms, FieldApplet parent) throws Exception {
        // Example: "Low;;[);0,10" gives the title "Low", no description, OP_CLOSED_OPEN and range
        // values {0, 10}.
        children[i] = nextGroupDefinition;
        operators[i] = -1;
        rangeValues[i] = null;
        String[] parms = Statics.parseStrings(comparisonParms, ';');

        titles[i] = parms[0];
        // A spec with only a title, or a title and a description, has no test of its own and is
        // valid only when it has a child definition.
        if (parms.length == 1) {
            if (nextGroupDefinition == null) {
                throw new Exception();
            }
            return;
        }

        descriptions[i] = parms[1].length() == 0 ? null : parms[1];
        if (parms.length == 2) {
            if (nextGroupDefinition == null) {
                throw new Exception();
            }
            return;
        }

        // An empty operator leaves operators[i] at -1. That code falls into the single-value
        // branch below and never matches in isInGroup.
        if (parms[2].length() > 0) {
            operators[i] = parseComparisonCode(parms[2]);
            if (operators[i] == -1) {
                throw new Exception();
            }
            if (operators[i] == OP_FUNCTION) {
                try {
                    // parms[2] keeps its original case here, because parseComparisonCode
                    // upper-cases only its own copy. A code such as "LE" is taken as a class name
                    // and fails at this point.
                    comparisonFunctions[i] = (ComparisonFunctionInterface) (Class.forName(parms[2]).newInstance());
                } catch (Exception e) {
                    throw new Exception("comparison function '" + parms[2] + "' cannot be loaded");
                }
            }
            if (parms.length == 3) {
                return;
            }
        }

        try {
            if (parms[3].length() > 0) {
                if (operators[i] < 10) { //single value
                    rangeValues[i] = new double[1];
                    // compareVals[0] decides whether values are enumeration titles. A -2.0 means
                    // the data type is not enumerated, so the text is parsed as a number or a
                    // date, and a missing enumeration is stored as -1.
                    rangeValues[i][0] = enumerationValue(compareVals[0], parms[3], parent);
                    if (rangeValues[i][0] == -2.0) {
                        rangeValues[i][0] = parseValue(parms[3]);
                    }
                } else if (operators[i] < 20) { //interval bounds
                    rangeValues[i] = new double[2];
                    // The split is made at the first comma. A value with no comma makes substring
                    // throw, and that exception is not converted below.
                    int c = parms[3].indexOf(',');
                    rangeValues[i][0] = parseValue(parms[3].substring(0, c));
                    rangeValues[i][1] = parseValue(parms[3].substring(c + 1));
                } else if (operators[i] < 30) { //set members
                    FastStringTokenizer st = new FastStringTokenizer(parms[3], ",");
                    rangeValues[i] = new double[st.countTokens()];
                    for (int j = 0; j < rangeValues[i].length; ++j) {
                        // parms[3] is overwritten with the current token, so the error message
                        // below names the token that failed.
                        parms[3] = st.nextToken();
                        rangeValues[i][j] = enumerationValue(compareVals[0], parms[3], parent);
                        if (rangeValues[i][j] == -2.0) {
                            rangeValues[i][j] = parseValue(parms[3]);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            throw new Exception("unknown data value '" + parms[3] + "'");
        }
    }

    /**
     * Tries a plain number first; if that fails and a date format is set, the text is parsed as a
     * date and converted with Statics.toJulianDate. Without a date format, the
     * NumberFormatException is rethrown.
     */
    private double parseValue(String valueText) throws Exception {
        double theValue = 0.;
        try {
            theValue = Double.valueOf(valueText).doubleValue();
        } catch (NumberFormatException e) {
            if (dateFormat != null) {
                Date d = null;
                try {
                    d = dateFormat.parse(valueText);
                } catch (ParseException pe) {
                    throw new Exception("Can't parse date \"" + valueText + "\"");
                }
                theValue = (new Double(Statics.toJulianDate(d))).doubleValue();
            } else {
                throw e;
            }
        }
        return theValue;
    }

    /**
     * Returns the enumeration mapping, -1 if it is missing, or -2 if the data type is not enumerated.
     */
    private double enumerationValue(String dataValueTitle, String enumerationTitle, FieldApplet parent) {
        // Mapping results are returned as doubles so they can be stored directly in rangeValues.
        DataTypeInterface dti = parent.getDataType(dataValueTitle);
        if (dti.isEnumerated()) {
            Number value = dti.getEnumerationMapping(enumerationTitle);
            if (value == null) {
                System.err.println("INFO: The enumeration for '" + enumerationTitle + "' is not required.");
                return -1;
            } else {
                return value.doubleValue();
            }
        } else {
            return -2.0;
        }
    }

    /**
     * Bounds are inclusive: clamp(30, 0, 20) returns 20 and clamp(-1, 0, 20) returns 0.
     */
    private static int clamp(int i, int min, int max) {
        if (i < min) {
            return min;
        }
        if (i > max) {
            return max;
        }
        return i;
    }

    /**
     * Maps an operator code to its constant; unknown codes are treated as a comparison function class name.
     */
    private static int parseComparisonCode(String code) {
        // Codes shorter than two characters return -1, which addDefinition rejects. Matching
        // ignores case.
        int l = code.length();
        if (l < 2) {
            return -1;
        }
        code = code.toUpperCase();
        if (l == 2) {
            if (code.equals("LT")) {
                return OP_LT;
            } else if (code.equals("GT")) {
                return OP_GT;
            } else if (code.equals("EQ")) {
                return OP_EQ;
            } else if (code.equals("()")) {
                return OP_OPEN_OPEN;
            } else if (code.equals("(]")) {
                return OP_OPEN_CLOSED;
            } else if (code.equals("[)")) {
                return OP_CLOSED_OPEN;
            } else if (code.equals("[]")) {
                return OP_CLOSED_CLOSED;
            }
        } else if (l == 3) {
            if (code.equals("LTE")) {
                return OP_LTE;
            } else if (code.equals("GTE")) {
                return OP_GTE;
            } else if (code.equals("NEQ")) {
                return OP_NEQ;
            } else if (code.equals("SET")) {
                return OP_SET;
            }
        } else {
            if (code.equals("ELSE")) {
                return OP_ELSE;
            }
        }
        // Any code of two or more characters that matches no name, such as "LE", is taken as a
        // comparison function class name.
        return OP_FUNCTION;
    }
}
