/*
 * Holds one level of a grouping tree and builds GroupNode children from it. Each child slot
 * carries a title, description, comparison type, optional comparison function, thresholds and an
 * optional nested definition. Callers size the slots through the constructor or reset, name the
 * compared data values with setCompareVals, then parse each slot with addDefinition, while
 * setDefaults and setOptions fill level-wide display overrides. buildGroupLevel turns the
 * definition into nodes, recursing into nested definitions and reusing levels already built
 * through a table keyed by definition, and isInGroup later tests values against a node's type and
 * range.
 */
package fenrevel;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

//////////////////////////////////////////////////////////////////////////////////////

class GroupDefinition {

	String name;

	/**
	 * Names of the data values this level compares; the first entry picks the data type used for
	 * enumeration mapping in addDefinition, and the array is returned by buildGroupLevel as the
	 * parent's enumerations.
	 */
	String compareValues[];

	Color cellColor = null;
	/**
	 * For these level-wide overrides, -1 or null means unset, and buildGroupLevel then leaves the
	 * child node's field as constructed.
	 */
	int gutter = -1;
	int labelInset = -1;
	int alignment = -1;
	Color labelColor = null;
	String labelFormat = null;
	Color labelShadowColor = null;
	int shadowDepth = -1;
	Color nodeBackground = null;
	Color nodeDividerColor = null;

	int depth = -1;
	String anchorName = null;
	int anchorDepth = -1;

	// if number of children to create is derived from the data, it will be automatic...
	boolean autoEnum = false;
	String autoEnumPrefix;

	String autoEnumSuffix;

	/**
	 * Parallel per-slot arrays, all sized by reset: a nested definition or null, title,
	 * description, type, loaded comparison function and thresholds. They stay null when the
	 * constructor was given NONE.
	 */
	GroupDefinition children[];

	String titles[];
	String descriptions[];
	int types[];
	ComparisonFunctionInterface comparators[];
	double thresholds[][];

	/**
	 * Type codes are grouped by tens: below 10 take one threshold, 10 to 19 two bounds, 20 to 29 a
	 * list; addDefinition's data parsing relies on these ranges.
	 */
	static final int LT_TYPE			= 0;	// <
	static final int LTE_TYPE			= 1;	// <=
	static final int GT_TYPE			= 2;	// >
	static final int GTE_TYPE			= 3;	// >=
	static final int EQ_TYPE			= 4;	// =
	static final int NEQ_TYPE			= 5;	// !=
	static final int OPEN_OPEN_TYPE		= 10;	// ()
	static final int OPEN_CLOSED_TYPE	= 11;	// (]
	static final int CLOSED_OPEN_TYPE	= 12;	// [)
	static final int CLOSED_CLOSED_TYPE	= 13;	// []
	static final int SET_TYPE			= 20;	// ,,,,
	static final int FUNCTION_TYPE		= 21;	// classname
	static final int ELSE_TYPE			= 30;

	private SimpleDateFormat dateFormat = null;


	//////////
	// construction

	public GroupDefinition(String name, int numberOfChildren) {

		this.name = name;

		// NONE marks a level whose children come from data; the slot arrays are then left
		// unallocated and autoEnum is set instead.
		if (numberOfChildren != GroupDefinitionInterface.NONE) {
			reset(numberOfChildren);
		} else {
			this.autoEnum = true; 
		}
	}

	public void setDateFormat(SimpleDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Discards any earlier slots, since every per-slot array is reallocated at the new size.
	 */
	public void reset(int numberOfChildren) {

		children = new GroupDefinition[numberOfChildren];

		titles = new String[numberOfChildren];
		descriptions = new String[numberOfChildren];
		types = new int[numberOfChildren];
		comparators = new ComparisonFunctionInterface[numberOfChildren];
		thresholds = new double[numberOfChildren][];
	}

	//////////
	// comparison

	public static boolean isInGroup(double compareValues[], GroupNode node) {

		// node.index holds the comparison type; only the first compare value is tested, except
		// that a function receives the whole array. Example: a CLOSED_OPEN node with range 10 and
		// 20 accepts 10 and 19.5 but not 20.
		switch (node.index) {
			// The less-than tests reject negative infinity explicitly, so such a value is never in
			// an LT or LTE group; the greater-than tests have no such guard.
			case LT_TYPE:			return (compareValues[0] != Double.NEGATIVE_INFINITY && compareValues[0] < node.rangeValues[0]);
			case LTE_TYPE:			return (compareValues[0] != Double.NEGATIVE_INFINITY && compareValues[0] <= node.rangeValues[0]);
			case GT_TYPE:			return (compareValues[0] > node.rangeValues[0]);
			case GTE_TYPE:			return (compareValues[0] >= node.rangeValues[0]);
			case EQ_TYPE:			return (compareValues[0] == node.rangeValues[0]);
			case NEQ_TYPE:			return (compareValues[0] != node.rangeValues[0]);
			case OPEN_OPEN_TYPE:	return (compareValues[0] > node.rangeValues[0] && compareValues[0] < node.rangeValues[1]);
			case OPEN_CLOSED_TYPE:	return (compareValues[0] > node.rangeValues[0] && compareValues[0] <= node.rangeValues[1]);
			case CLOSED_OPEN_TYPE:	return (compareValues[0] >= node.rangeValues[0] && compareValues[0] < node.rangeValues[1]);
			case CLOSED_CLOSED_TYPE:return (compareValues[0] >= node.rangeValues[0] && compareValues[0] <= node.rangeValues[1]);
			case SET_TYPE:
				for (int ii = 0; ii < node.rangeValues.length; ii++) {
					if (compareValues[0] == node.rangeValues[ii]) {
						return true;
					}
				}
				return false;
			case FUNCTION_TYPE:		return node.comparisonFunction.compareValues(compareValues, node.rangeValues);
			case ELSE_TYPE:			return true;
			default:				return false;
		}
	}

	//////////
	// building

	public String[] buildGroupLevel(GroupNode node, FieldApplet applet, FastHashtable preBuiltLevels) throws Exception {

		// assuming autoEnum has led to a call to AdvancedGroupGenerator.buildAutoEnumGroup(...)
		// by calling buildGroupLevel, the compareValues array created during build auto enumeration will be return
		// as a new level, and thus the enumeration of children

		// set children node
		GroupNode childNodes[] = new GroupNode[children.length];
		// The child array is attached and recorded against this definition before any child is
		// built, so a nested reference back to this definition finds it in preBuiltLevels and
		// reuses it instead of recursing again.
		node.children = childNodes;
		preBuiltLevels.put(this, childNodes);

		// build levels
		for (int ii = 0; ii < childNodes.length; ii++) {
			childNodes[ii] = new GroupNode(node);

			if (titles[ii] != null) {
				childNodes[ii].data.put("TITLE", titles[ii]);
			}
			if (descriptions[ii] != null) {
				childNodes[ii].data.put("DESC", descriptions[ii]);
			}

			childNodes[ii].groupDefName = name;
			childNodes[ii].index = types[ii];
			childNodes[ii].comparisonFunction = comparators[ii];
			childNodes[ii].rangeValues = thresholds[ii];

			if (children[ii] != null) {

				// A definition used in several slots is built once; later slots share the same
				// child node array and take its compare values as their enumerations.
				GroupNode preBuiltNodes[] = (GroupNode[])preBuiltLevels.get(children[ii]);

				if (preBuiltNodes == null) {
					// An auto-enumerated definition has unallocated slot arrays from its
					// constructor, so buildAutoEnumGroup runs before buildGroupLevel reads them.
					if (children[ii].autoEnum) {
						AdvancedGroupGenerator.buildAutoEnumGroup(children[ii], applet);
					}
					childNodes[ii].enumerations = children[ii].buildGroupLevel(childNodes[ii], applet, preBuiltLevels);
				} else {
					// close over (make equivalent) and re-use level
					childNodes[ii].children = preBuiltNodes;
					childNodes[ii].enumerations = children[ii].compareValues;
				}
			}

			// override level defaults
			if (labelFormat != null) {
				// Each level-wide option is copied only when set, onto node fields with different
				// names, e.g. gutter becomes margin and shadowDepth becomes groupType.
				childNodes[ii].userObject = labelFormat;
			}
			if (cellColor != null) {
				childNodes[ii].selectedColor = cellColor;
			}
			if (gutter != -1) {
				childNodes[ii].margin = gutter;
			}

			if (alignment != -1) {
				childNodes[ii].depth2 = alignment;
			}
			if (labelColor != null) {
				childNodes[ii].fillColor = labelColor;
			}
			if (shadowDepth != -1) {
				childNodes[ii].groupType = shadowDepth;
			}
			if (labelShadowColor != null) {
				childNodes[ii].borderColor = labelShadowColor;
			}

			if (nodeBackground != null) {
				childNodes[ii].labelColor = nodeBackground;
			}
			if (nodeDividerColor != null) {
				childNodes[ii].highlightColor = nodeDividerColor;
			}

			if (depth != -1) {
				childNodes[ii].sortIndex = depth;
			}
			if (labelInset != -1) {
				childNodes[ii].labelDepth = labelInset;
			}
			if (anchorName != null) {
				childNodes[ii].title = anchorName;
			}
			if (anchorDepth != -1) {
				childNodes[ii].sortMode = anchorDepth;
			}
		}

		// return enumerations for build of parent's children
		return compareValues;
	}

	//////////
	// options

	public void setDefaults(FastHashtable options) {

		// Every Integer key read here must be present in options, since a missing one throws on
		// intValue; depth and labelInset are cleared rather than read.
		cellColor = (Color)options.get(Statics.FILL_COLOR_KEY);
		gutter = ((Integer)options.get(Statics.GAP_KEY)).intValue();
		alignment = ((Integer)options.get(Statics.LABEL_ALIGN_KEY)).intValue();
		labelColor = (Color)options.get(Statics.LABEL_COLOR_KEY);
		labelFormat = (String)options.get(Statics.LABEL_FONT_KEY);
		labelShadowColor = (Color)options.get(Statics.SHADOW_COLOR_KEY);
		shadowDepth = ((Integer)options.get(Statics.LABEL_DEPTH_KEY)).intValue();

		depth = -1;
		labelInset = -1;
		anchorName = (String)options.get(Statics.ANNOTATION_KEY);
		anchorDepth = ((Integer)options.get(Statics.ANNOTATION_SIZE_KEY)).intValue();

		nodeBackground = (Color)options.get(Statics.BORDER_COLOR_KEY);
		nodeDividerColor = (Color)options.get(Statics.DIVIDER_COLOR_KEY);
	}

	public void setOptions(String optionString, FieldApplet applet, AdvancedGroupGenerator generator) {

		// Options are comma separated; the first letter selects a field and, for a, l and n, a
		// second letter a sub-field. The value starts after one separator character, at index 2
		// for one-letter codes and 3 for two-letter ones. Example: d=7 clamps to depth 5, and
		// c=ff8000 gives colour 0xff8000.
		FastStringTokenizer tok = new FastStringTokenizer(optionString, ",");

		String option = "";
		while (tok.hasMoreTokens()) {
			option = tok.nextToken().trim();

			try {
				switch (option.charAt(0)) {
					case 'a':
						switch (option.charAt(1)) {
							case 'n':	anchorName = option.substring(3); break;
							case 'd':	anchorDepth = Integer.parseInt(option.substring(3)); break;
						}
						break;
					case 'c':	cellColor = new Color(Integer.parseInt(option.substring(2),16));								break;
					case 'd':	depth = clamp(Integer.parseInt(option.substring(2)), 2, 5);									break;
					case 'g':	gutter = clamp(Integer.parseInt(option.substring(2)), GroupDefinitionInterface.MIN_GUTTER, GroupDefinitionInterface.MAX_GUTTER);				break;
					case 'l':

						switch (option.charAt(1)) {
							// Any value other than CENTER, compared ignoring case, gives alignment
							// 0.
							case 'l':	if (option.substring(3).equalsIgnoreCase(GroupDefinitionInterface.CENTER)) {
											alignment = 1;
										} else {
											alignment = 0;
										}
										break;

							case 'c':	labelColor = new Color(Integer.parseInt(option.substring(3),16)); break;
							case 'f':	labelFormat = option.substring(3); break;
							case 's':	labelShadowColor = new Color(Integer.parseInt(option.substring(3),16)); break;
							case 'd':	shadowDepth = clamp(Integer.parseInt(option.substring(3)), GroupDefinitionInterface.MIN_SHADOW_DEPTH, GroupDefinitionInterface.MAX_SHADOW_DEPTH); break;
							case 'n':	labelInset = clamp(Integer.parseInt(option.substring(3)), 0, 4);					  break;
						}

						break;
					case 'n':

						switch (option.charAt(1)) {
							case 'b':	nodeBackground = new Color(Integer.parseInt(option.substring(3),16)); break;
							case 'd':	nodeDividerColor = new Color(Integer.parseInt(option.substring(3),16));
						}

						break;
				}
			} catch (Exception e) {


				// A bad option, such as an empty token, one too short for its code or an
				// unparsable number, is reported and skipped while the rest still apply; unknown
				// codes are ignored silently.
				System.err.println("Error in group options (ignored): '" + option + "' in '" + optionString + "'");
			}
		}
	}

	//////////
	// definition

	public void setCompareVals(String convalueString, FieldApplet applet) throws Exception {

		// The literal NONE gives an empty list; otherwise each comma-separated name must be known
		// to the applet, or the whole call fails.
		if (convalueString.equals("NONE")) {
			compareValues = new String[0];
		} else {
			FastStringTokenizer tok = new FastStringTokenizer(convalueString, ",");
			compareValues = new String[tok.countTokens()];

			for (int ii = 0; ii < compareValues.length; ii++) {
				compareValues[ii] = tok.nextToken();
				if (applet.getValueIndex(compareValues[ii]) == -1) {
					throw new Exception("data value '" + compareValues[ii] + "' does not exist");
				}
			}
		}
	}

	/**
	 * argString is parsed as title;description;comparison;data, with the slot's type and
	 * thresholds cleared first so a redefinition starts clean. Example: Low;Under ten;LT;10 gives
	 * title Low, description Under ten, type LT and threshold 10 when the first compare value is
	 * not enumerated.
	 */
	public void addDefinition(int slot, GroupDefinition children, String argString, FieldApplet applet) throws Exception {

		this.children[slot] = children;
		types[slot] = -1;
		thresholds[slot] = null;

		// title
		int semi = argString.indexOf(';');
		if (semi == 0) {
			titles[slot] = "";	// empty label
		} else if (semi > 0) {
			titles[slot] = argString.substring(0, semi);
		} else {
			// Without a semicolon, a slot with a nested definition takes the rest as its title and
			// stops, while a leaf slot needs a comparison and so fails.
			if (children == null) {
				throw new Exception();	// descend needed
			} else {
				titles[slot] = argString;
				return;
			}
		}
		argString = argString.substring(semi+1);

		// description
		semi = argString.indexOf(';');
		// An empty description field stores null, unlike an empty title, which stores an empty
		// string.
		if (semi == 0) {
			descriptions[slot] = null;
		} else if (semi > 0) {
			descriptions[slot] = argString.substring(0, semi);
		} else {
			if (children == null) {
				throw new Exception();	// descend needed
			} else {
				descriptions[slot] = argString;
				return;
			}
		}
		argString = argString.substring(semi+1);

		// parse and validate comparison statement
		semi = argString.indexOf(';');

		String tok = null;

		// an empty comparison statement leaves the type unset
		if (semi != 0) {
			if (semi > 0) {
				tok = argString.substring(0, semi);
			} else {
				tok = argString;
			}

			// Words of two or more characters that match no code come back as FUNCTION_TYPE and
			// are loaded as a class of that name, which must implement ComparisonFunctionInterface
			// and have a no-argument constructor.
			types[slot] = comparisonTypeOf(tok);
			if (types[slot] == -1) {
				throw new Exception();
			}

			// a comparison function is given by its class name in tok
			if (types[slot] == FUNCTION_TYPE) {
				try {
					comparators[slot] = (ComparisonFunctionInterface)Class.forName(tok).newInstance();
				} catch (Exception e) {
					comparators[slot] = null;
					throw new Exception("unknown comparison '" + tok + "'");
				}
			}

			if (semi < 0) {
				return;
			}
		}

		// When the comparison field was empty, semi is 0 and this only skips its separator,
		// leaving the type at -1, which the data parsing below treats as a single-value type.
		argString = argString.substring(semi+1);

		// data

		try {

			if (argString.length() > 0) {
				tok = argString;

				// Example: [) with data 10,20 gives thresholds 10 and 20, split at the first
				// comma. SET and function types take a list of any length, and ELSE ignores the
				// data.
				if (types[slot] < 10) {
					thresholds[slot] = new double[1];
					// enumMapping returns -2 for a non-enumerated data type, which sends the token
					// to parseValue; an enumerated token with no mapping stays at -1.
					thresholds[slot][0] = enumMapping(compareValues[0], tok, applet);
					if (thresholds[slot][0] == -2) {
						thresholds[slot][0] = parseValue(tok);
					}

				} else if (types[slot] < 20) {
					thresholds[slot] = new double[2];
					int pos = tok.indexOf(',');
					thresholds[slot][0] = parseValue(tok.substring(0, pos));
					thresholds[slot][1] = parseValue(tok.substring(pos + 1));

				} else if (types[slot] < 30) {
					FastStringTokenizer toke = new FastStringTokenizer(tok, ",");
					thresholds[slot] = new double[toke.countTokens()];
					for (int ii = 0; ii < thresholds[slot].length; ii++) {
						tok = toke.nextToken();
						thresholds[slot][ii] = enumMapping(compareValues[0], tok, applet);
						if (thresholds[slot][ii] == -2) {
							thresholds[slot][ii] = parseValue(tok);
						}
					}
				}
			}
		} catch (NullPointerException e) {

			// Any NullPointerException in this block, for instance from compareValues not yet set
			// by setCompareVals, is reported as an unknown data value.
			throw new Exception("unknown data value '" + tok + "'");
		}
	}

	private double parseValue(String tokStr) throws Exception {
		double ret = 0;
		try {
			// Numbers parse directly; otherwise, when a date format was set, the token is parsed
			// as a date and stored as its Julian date from Statics.toJulianDate.
			ret = (Double.valueOf(tokStr)).doubleValue();
		} catch (NumberFormatException nfe) {
			if (dateFormat == null) throw nfe;
			Date dt = null;
			try {
				dt = dateFormat.parse(tokStr);
			} catch (ParseException pe) {
				throw new Exception("Can't parse date \"" + tokStr + "\"");
			}
			ret = Statics.toJulianDate(dt);
		}
		return ret;
	}

	private double enumMapping(String value, String tok, FieldApplet applet) {

		DataTypeInterface dataType = applet.getDataType(value);
		if (dataType.isEnumerated()) {
			Number enumMapping = dataType.getEnumerationMapping(tok);

			if (enumMapping == null) {
				System.err.println("INFO: The enumeration for '" + tok + "' is not required.");
				return -1;
			} else {
				return enumMapping.doubleValue();
			}
		} else {
			return -2;
		}
	}

	private static int clamp(int value, int min, int max) {
		return (value < min) ? min : ((value > max) ? max : value);
	}

	private static int comparisonTypeOf(String str) {

		// Matching ignores case and goes by length: two- and three-character codes, then ELSE
		// among longer strings. Anything else of two or more characters is taken as a comparison
		// class name, and shorter strings are rejected with -1.
		int len = str.length();
		if (len < 2) {
			return -1;
		}

		str = str.toUpperCase();

		if (len == 2) {
			if (str.equals("LT")) {
				return LT_TYPE;
			} else if (str.equals("GT")) {
				return GT_TYPE;
			} else if (str.equals("EQ")) {
				return EQ_TYPE;
			} else if (str.equals("()")) {
				return OPEN_OPEN_TYPE;
			} else if (str.equals("(]")) {
				return OPEN_CLOSED_TYPE;
			} else if (str.equals("[)")) {
				return CLOSED_OPEN_TYPE;
			} else if (str.equals("[]")) {
				return CLOSED_CLOSED_TYPE;
			}
		} else if (len == 3) {
			if (str.equals("LTE")) {
				return LTE_TYPE;
			} else if (str.equals("GTE")) {
				return GTE_TYPE;
			} else if (str.equals("NEQ")) {
				return NEQ_TYPE;
			} else if (str.equals("SET")) {
				return SET_TYPE;
			}
		} else {
			if (str.equals("ELSE")) {
				return ELSE_TYPE;
			}
		}

		return FUNCTION_TYPE;
	}
}
