/*
 * Turns a field name, an operator keyword and limit strings into a configured BasicFilter. Numeric
 * limits are parsed first when the operator uses them, then each operator is mapped to a short
 * code and an inversion flag. Any result that is built gets the data's enumeration values before
 * it is returned. Unknown operators, missing numeric limits and unparseable search text all yield
 * null instead of a filter.
 */
package fenrevel;

public class FilterBuilder {
	public static final String OP_EQ = "EQ";
	public static final String OP_NEQ = "NEQ";
	public static final String OP_GT = "GT";
	public static final String OP_LT = "LT";
	public static final String OP_GTE = "GTE";
	public static final String OP_LTE = "LTE";
	public static final String OP_BOOL = "BOOL";
	public static final String OP_SET = "SET";
	public static final String OP_RANGE_INCLUSIVE = "RANGE_INCLUSIVE";
	public static final String OP_RANGE_EXCLUSIVE = "RANGE_EXCLUSIVE";
	public static final String OP_RANGE_INCLUSIVE_EXCLUSIVE = "RANGE_INCLUSIVE_EXCLUSIVE";
	public static final String OP_RANGE_EXCLUSIVE_INCLUSIVE = "RANGE_EXCLUSIVE_INCLUSIVE";
	public static final String OP_HAS_TEXT = "HAS_TEXT";
	public static final String OP_BIT_TEST = "BIT_TEST";
	public static final String OP_NO_VALUE = "NO_VALUE";
	
	public static BasicFilter createFilter(String fieldName, String operator, String[] limitValues,
										   boolean inverted, HCDataInterface data) {
		BasicFilter result;												   	
		Double[] limits = null;
		
		// HAS_TEXT, NO_VALUE and BOOL never read limits, so it stays null for them; every other
		// branch indexes it.
		if (!operator.equals(OP_HAS_TEXT) && !operator.equals(OP_NO_VALUE) && !operator.equals(OP_BOOL))
			limits = parseNumbers(fieldName, limitValues, data);
		
		// A comma-separated name such as "a,b" gives the filter two fields; HAS_TEXT ignores this
		// split and keeps the whole name.
		String[] fieldNames = fieldName.split(",");
		
		// A limit that did not parse as a number falls back to the raw string, so equality still
		// works on text values.
		if (operator.equals(OP_EQ)) {
			if (limits[0] == null)
				result = new BasicFilter(inverted, (short) 0, fieldNames, limitValues[0], null);
			else
				result = new BasicFilter(inverted, (short) 0, fieldNames, limits[0], null);
		} else if (operator.equals(OP_NEQ)) {
			// NEQ is EQ with the inversion flag flipped.
			if (limits[0] == null)
				result = new BasicFilter(!inverted, (short) 0, fieldNames, limitValues[0], null);
			else
				result = new BasicFilter(!inverted, (short) 0, fieldNames, limits[0], null);
		} else if (operator.equals(OP_GT)) {
			// GT reuses LTE's code 2 with the flag negated; GT 5 with inverted false builds
			// BasicFilter(true, 2, names, 5.0, null). GTE likewise negates LT's code 1.
			if (limits[0] == null) return null;
			result = new BasicFilter(!inverted, (short) 2, fieldNames, limits[0], null);
		} else if (operator.equals(OP_LT)) {
			if (limits[0] == null) return null;
			result = new BasicFilter(inverted, (short) 1, fieldNames, limits[0], null);
		} else if (operator.equals(OP_GTE)) {
			if (limits[0] == null) return null;
			result = new BasicFilter(!inverted, (short) 1, fieldNames, limits[0], null);
		} else if (operator.equals(OP_LTE)) {
			if (limits[0] == null) return null;
			result = new BasicFilter(inverted, (short) 2, fieldNames, limits[0], null);
		} else if (operator.equals(OP_BOOL)) {
			result = new BasicFilter(inverted, (short) 4, fieldNames, null, null);
		} else if (operator.equals(OP_SET)) {
			// SET gets both the parsed and raw arrays, so entries that did not parse are still
			// available as text.
			result = new BasicFilter(inverted, (short) 5, fieldNames, limits, limitValues);
		} else if (operator.equals(OP_RANGE_INCLUSIVE)) {
			// Every range form needs both bounds to have parsed; otherwise no filter is built.
			if (limits[0] == null || limits[1] == null) return null;
			result = new BasicFilter(inverted, (short) 11, fieldNames,
				limits[0], limits[1]);
		} else if (operator.equals(OP_RANGE_EXCLUSIVE)) {
			if (limits[0] == null || limits[1] == null) return null;
			result = new BasicFilter(inverted, (short) 8, fieldNames,
				limits[0], limits[1]);
		} else if (operator.equals(OP_RANGE_INCLUSIVE_EXCLUSIVE)) {
			if (limits[0] == null || limits[1] == null) return null;
			result = new BasicFilter(inverted, (short) 9, fieldNames,
				limits[0], limits[1]);
		} else if (operator.equals(OP_RANGE_EXCLUSIVE_INCLUSIVE)) {
			if (limits[0] == null || limits[1] == null) return null;
			result = new BasicFilter(inverted, (short) 10, fieldNames,
				limits[0], limits[1]);
		} else if (operator.equals(OP_NO_VALUE)) {
			result = new BasicFilter(inverted, (short) 12, fieldNames, null, null);
		} else if (operator.equals(OP_BIT_TEST)) {
			if (limits[0] == null) return null;
			result = new BasicFilter(inverted, (short) 6, fieldNames, limits[0], null);
		} else if (operator.equals(OP_HAS_TEXT)) {
			// TEXT filters can only work on a single field.
			if (fieldName.length() == 0) return null;
			
			// Parse the search string:
			SearchTree tree = null;
			try {
				// The search text is trimmed and lower-cased before parsing.
				tree = SearchTree.parse(limitValues[0].trim().toLowerCase());
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure is printed and reported to the caller as null.
				return null;
			}
			
			String[] nameArray = new String[1];
			nameArray[0] = fieldName;
			result = new BasicFilter(inverted, (short) 7, nameArray, tree, null);
		} else return null;
		
		result.setEnumerationValues(data);
		return result;
	}
	
	private static Double[] parseNumbers(String fieldName, String[] limitValues, HCDataInterface data) {
		Double[] result = new Double[limitValues.length];
		for (int i = 0; i < limitValues.length; i++) {
			// Only a field whose type code is 0 gets numeric parsing; for others every slot stays
			// null, e.g. {"3","x"} gives {3.0, null} on a type-0 field.
			if (0 == data.getDataType(fieldName).getType()) {
				try {
					result[i] = new Double(limitValues[i]);
				} catch (NumberFormatException e) {
					result[i] = null;
				}
			} else result[i] = null;
		}
		return result;
	}
}
