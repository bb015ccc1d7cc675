/*
 * Tests one node against a single condition, optionally negated: a comparison, a range, set
 * membership, a bit mask, a text search or a missing-value check. A filter is built with its
 * operator code and operands. setEnumerationValues then turns word operands into the numeric codes
 * of the named data type. applyFilter reads the node's value through the caller's alias index and
 * evaluates the operator. A mapping error sets hasError, which makes applyFilter return false
 * until the next mapping run clears it.
 */
package fenrevel;

public class BasicFilter implements FilterInterface {
  /**
   * Operator codes stored in type; any code not handled below reaches the switch's default case
   * and fails.
   */
  public static final short EQ = 0;
  public static final short LT = 1;
  public static final short LTE = 2;
  public static final short BOOL = 4;
  public static final short SETMEMBER = 5;
  public static final short BITTEST = 6;
  public static final short HASTEXT = 7;
  public static final short RANGE_GT_LT = 8;
  public static final short RANGE_GT_LTE = 9;
  public static final short RANGE_GTE_LT = 10;
  public static final short RANGE_GTE_LTE = 11;
  public static final short NO_VALUE = 12;

  /**
   * Marks a set member whose word has no enumeration mapping; applyFilter skips these entries.
   */
  static final double POSITIVE_INFINITY = 1.0 / 0.0;
  /**
   * When set, the result is inverted, except when the node's value is NEGATIVE_INFINITY, which is
   * left uninverted.
   */
  boolean negated;
  short type;
  /**
   * Data names the filter reads; the first drives every numeric operator, and HASTEXT searches all
   * of them.
   */
  String[] valueNames;
  Object value; // Number[] if type is SETMEMBER, a SearchTree if type is HASTEXT
  Object secondValue; // used if type = RANGE_*. String[] if type is SETMEMBER.
  /**
   * Numeric codes filled by setEnumerationValues: one entry for EQ with a word operand, one per
   * member for SETMEMBER.
   */
  double[] mappedValues = null;
  boolean hasError = false;

  public BasicFilter(boolean negated, short type, String[] valueNames, Object value,
                     Object secondValue) {
    this.negated = negated;
    this.type = type;
    this.valueNames = valueNames;
    this.value = value;
    this.secondValue = secondValue;
  }

  public String toString() {
    String s = "BasicFilter: " + type + "," + negated + "," + value + "," + secondValue + ", valnames: ";
    for (int i = 0; i < valueNames.length; i++) {
      s += valueNames[i] + ",";
    }
    return s;
  }


  /**
   * Returns null instead of an empty array when the filter names no data.
   */
  public String[] getCompareValues() {
    if (valueNames.length == 0) return null;
    return valueNames;
  }

  /**
   * Must run before applyFilter for EQ with a word operand and for SETMEMBER, since both read
   * mappedValues; otherwise the array is null and applyFilter's exception handler returns false.
   * hasError is reset first, so a later call with a known data type clears an earlier failure.
   */
  public void setEnumerationValues(HCDataInterface hcData) {
    hasError = false;
    if (this.type == EQ && value instanceof String) {
      DataTypeInterface dti = hcData.getDataType(valueNames[0]);
      if (dti == null) {
        System.err.println("ERROR: in filter: " + valueNames[0] + " is an unknown data type");
        hasError = true;
        return;
      }
      Number foo = dti.getEnumerationMapping((String) value);
      if (foo != null) {
        this.mappedValues = new double[1];
        this.mappedValues[0] = ((Number) foo).doubleValue();
      } else {
        this.mappedValues = new double[1];
        // An unknown word maps to -1, so EQ then matches only nodes whose value is -1.
        this.mappedValues[0] = -1;
      }
    } else if (this.type == SETMEMBER) {
      DataTypeInterface dti = hcData.getDataType(valueNames[0]);
      if (dti == null) {
        System.err.println("ERROR: in filter: " + valueNames[0] + " is an unknown data type");
        hasError = true;
        return;
      }
      // secondValue holds the member words, mapped in order, e.g. {"red","blue"} with only red
      // known becomes {red's code, POSITIVE_INFINITY}.
      mappedValues = new double[((String[]) (String[]) secondValue).length];
      for (int i = 0; i < mappedValues.length; i++) {
        Number foo = dti.getEnumerationMapping(((String[]) (String[]) secondValue)[i]);
        if (foo != null) {
          mappedValues[i] = foo.doubleValue();
        } else {
          mappedValues[i] = POSITIVE_INFINITY;
        }
      }
    }
  }

  /**
   * Builds one lowercase string from every non-empty name, each part preceded by a space: the data
   * object's text when present, otherwise the numeric value unless it is NEGATIVE_INFINITY. E.g.
   * names {"a","b"} with a holding "Foo" and b holding 3 give " foo 3.0". A null tree matches
   * everything.
   */
  private boolean textMatches(NodeInterface ni, SearchTree tree, String[] valueNames) {
    if (tree == null) return true;
    StringBuffer compareText = new StringBuffer();
    for (int i = 0; i < valueNames.length; i++) {
      if (valueNames[i] == null || valueNames[i].length() == 0) continue; //kluge
      Object dataObj = ni.getData(valueNames[i]);
      if (dataObj != null && (dataObj instanceof String || dataObj.toString() != null)) {
        compareText.append(' ');
        compareText.append(dataObj.toString().toLowerCase());
      } else {
        double value = ni.getValue(valueNames[i]);
        if (value != Double.NEGATIVE_INFINITY) {
          compareText.append(' ');
          compareText.append(String.valueOf(value));
        }
      }
    }
    return tree.matches(compareText.toString());
  }

  /**
   * Returns false when the filter names no data or mapping failed. alias_indeces[0] is the store
   * index of the first name, or -1 when the data set lacks it.
   */
  public boolean applyFilter(NodeInterface ni, int[] alias_indeces) {
    boolean foo = false;
    if (!(this.valueNames.length != 0))
        return false;
    if (hasError) // an error occured during setEnumerationValues
        return false;
    if(this.type == NO_VALUE){
       boolean result;
       // With no store index, the check falls back to the node's raw data object.
       if(alias_indeces[0]==-1){ // no such value_name in dataSet
	   result = ni.getData(this.valueNames[0])==null;
       }else{
            result = ni.getValue(alias_indeces[0]) == Double.NEGATIVE_INFINITY;
       }
      // Negation here applies without the missing-value exception used at the end.
      if(negated) return !result;
       return result;
    }
    double firstValue = 0;


    // HASTEXT reads its text itself, so firstValue stays 0 and the final negation always applies
    // to it.
    boolean willUseValue = !(this.type == HASTEXT);

    if (willUseValue) { // we only use the 'value' if the filter is not hastext
      if (alias_indeces[0] == -1) {
        System.err.println("ERROR: no such value_name in filter " + this);
        // An unknown name lets every node pass rather than rejecting them all.
        return true;
      }

      firstValue = ni.getValue(alias_indeces[0]);
    }
    try {
      switch (this.type) {
        case EQ:
          if (this.value instanceof Number) {
            foo = (firstValue == ((Number) value).doubleValue());
          } else if (this.value instanceof String) {
            // Compares against the code set by setEnumerationValues.
            foo = firstValue == mappedValues[0];
          }
          break;
        case LT:
          // A missing value never counts as below the bound.
          foo = (firstValue != Double.NEGATIVE_INFINITY) && (firstValue < ((Number) value).doubleValue());
          break;
        case LTE:
          foo = (firstValue != Double.NEGATIVE_INFINITY) && (firstValue <= ((Number) value).doubleValue());
          break;
        case BOOL:
          // Only an exact 1 counts as true.
          foo = firstValue == 1;
          break;
        case SETMEMBER:
          // Numeric members and mapped word members are both checked, and a match in either sets
          // foo; null numbers and unmapped words are skipped.
          Number[] term = (Number[]) (Number[]) value;
          for (int i = 0; i < term.length; i++) {
            if (term[i] == null) continue;
            if (firstValue == term[i].doubleValue()) {
              foo = true;
              break;
            }
          }
          for (int i = 0; i < mappedValues.length; i++) {
            if (mappedValues[i] == POSITIVE_INFINITY) continue;
            if (firstValue == mappedValues[i]) {
              foo = true;
              break;
            }
          }
          break;
        case BITTEST:
            // Truncates the value to long and tests for any shared bit, e.g. 6 & 2 = 2 gives true,
            // while 4 & 2 = 0 gives false.
            foo = ((long)firstValue & ((Number)value).longValue())!=0L;
          break;
        case HASTEXT:
          foo = textMatches(ni, (SearchTree) this.value, this.valueNames);
          break;
        case RANGE_GT_LT:
          // The four range types differ only in whether each bound is included, e.g. RANGE_GTE_LT
          // with 10 and 20 accepts 10 but not 20.
          foo = firstValue > ((Number) value).doubleValue() &&
                firstValue < ((Number) secondValue).doubleValue();
          break;
        case RANGE_GT_LTE:
          foo = firstValue > ((Number) value).doubleValue() &&
                firstValue <= ((Number) secondValue).doubleValue();
          break;
        case RANGE_GTE_LT:
          foo = firstValue >= ((Number) value).doubleValue() &&
                firstValue < ((Number) secondValue).doubleValue();
          break;
        case RANGE_GTE_LTE:
          foo = firstValue >= ((Number) value).doubleValue() &&
                firstValue <= ((Number) secondValue).doubleValue();
          break;
        default:
          return false;
      }
    } catch (Exception e) {
      // A cast or null failure, such as an operand of the wrong type, logs the error and rejects
      // the node.
      System.err.println("ERROR applying filter " + this + ": " + e);
      return false;
    }

    // A missing value keeps the un-negated result, so negation alone does not turn an absent value
    // into a match.
    if (negated && firstValue != Double.NEGATIVE_INFINITY) {
      foo = !foo;
    }
    return foo;
  }
}
