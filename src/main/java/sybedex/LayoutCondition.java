package sybedex;

import fenrevel.DataTypeInterface;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;

/**
 * A condition in the layout
 * Thus, either the IF or ELSE condition
 * or the endif marker.
 * There is some ambiguity here since "ELSE" is
 * a special operation, in addition to the condition type,
 * but for most cases it works fine.
 */
class LayoutCondition {
  public final static int KIND_IF = 1;
  public final static int KIND_ELSE = 2;
  public final static int KIND_ENDIF = 3;

  public final static Integer KIND_IF_OBJ = new Integer(KIND_IF);
  public final static Integer KIND_ELSE_OBJ = new Integer(KIND_ELSE);
  public final static Integer KIND_ENDIF_OBJ = new Integer(KIND_ENDIF);

  public final static short OP_EQ = 0;
  public final static short OP_LT = 1;
  public final static short OP_LTE = 2;
  public final static short OP_BOOL = 4;
  public final static short OP_TEXT_EQ = 5;
  public final static short OP_RANGE_GT_LT = 6;
  public final static short OP_RANGE_GT_LTE = 7;
  public final static short OP_RANGE_GTE_LT = 8;
  public final static short OP_RANGE_GTE_LTE = 9;
  public final static short OP_HAS_VALUE = 10;
  public final static short OP_CURRENT_OPTION = 11;

  public int kind;

  public boolean numeric; // Numeric or textual comparison?
  public boolean presenceOnly; // checking for data presence, not value?
  public Object column; // Data type or name
  public boolean negate = false;
  public int op;
  public String[] values; // Comparison value(s) for textual
                          // comp's
  public double[] numbers; // Comparison value(s) for numeric
                           // comp's
  public boolean nonZero = false;

  private LayoutCondition(int kind) {
    this.kind = kind;
  }

  public static LayoutCondition parse(String type, String[] parts, HCDataInterface data) {
    LayoutCondition condition = new LayoutCondition(KIND_IF);
    condition.numeric = parts[1].equalsIgnoreCase("N");
    condition.presenceOnly = !condition.numeric && parts[1].equalsIgnoreCase("I");
    if (type.charAt(0) == 'c') {
      condition.column = data.getDataType(parts[2]);
      if (condition.column == null) {
        System.err.println("MouseOverLayout: IF directive: '" + parts[2]
            + "' is not a valid data column");
        return null;
      }
    } else
      condition.column = parts[2]; // Just the name
    if (parts.length == 3) {
      // No operation; just if data is present
      condition.op = OP_HAS_VALUE;
      condition.nonZero = true;
    } else {
      if (parts.length < 5)
        return null;
      condition.op = opCodeOf(parts[3]);
      if (condition.op == -1)
        return null;
      if ((condition.op != OP_HAS_VALUE) && (condition.op != OP_CURRENT_OPTION)
          && (parts.length < 6))
        return null;
      if (((condition.op == OP_RANGE_GT_LT) || (condition.op == OP_RANGE_GT_LTE)
          || (condition.op == OP_RANGE_GTE_LT) || (condition.op == OP_RANGE_GTE_LTE))
          && (parts.length < 7))
        return null;
      condition.negate = parts[4].equalsIgnoreCase("T");
      condition.values = new String[parts.length - 5];
      // Set up array of numeric values if needed
      if (condition.numeric && condition.op != OP_CURRENT_OPTION) {
        condition.numbers = new double[condition.values.length];
      }
      // Copy array of values, converting to numbers if needed
      for (int i = 0; i < condition.values.length; ++i) {
        condition.values[i] = parts[i + 5];
        if (condition.numeric && condition.op != OP_CURRENT_OPTION) {
          try {
            condition.numbers[i] = (new Double(condition.values[i])).doubleValue();
          } catch (Exception ex) {
            if ((type.charAt(0) == 'c') && !((DataTypeInterface) condition.column).isEnumerated()) {
              System.err.println("MouseOverLayout: IF directive: not a number: "
                  + condition.values[i]);
              return null;
            } else {
              // Not a number: store -Infinity; an EQ test on an enumerated
              // column compares against the enumeration mapping instead.
              condition.numbers[i] = Double.NEGATIVE_INFINITY;
            }
          }
        }
      }
    }
    return condition;
  }

  private static int opCodeOf(String op) {
    if (op.equals("EQ"))
      return OP_EQ;
    if (op.equals("LT"))
      return OP_LT;
    if (op.equals("LTE"))
      return OP_LTE;
    if (op.equals("BOOL"))
      return OP_BOOL;
    if (op.equals("TEXT_EQ"))
      return OP_TEXT_EQ;
    if (op.equals("RANGE_GT_LT"))
      return OP_RANGE_GT_LT;
    if (op.equals("RANGE_GT_LTE"))
      return OP_RANGE_GT_LTE;
    if (op.equals("RANGE_GTE_LT"))
      return OP_RANGE_GTE_LT;
    if (op.equals("RANGE_GTE_LTE"))
      return OP_RANGE_GTE_LTE;
    if (op.equals("HAS_VALUE"))
      return OP_HAS_VALUE;
    if (op.equals("CURRENT_OPTION"))
      return OP_CURRENT_OPTION;
    return -1;
  }

  public static LayoutCondition createElse() {
    return new LayoutCondition(KIND_ELSE);
  }

  public static LayoutCondition createEndif() {
    return new LayoutCondition(KIND_ENDIF);
  }

  /**
   * Tests if the specified node passes the condition
   */
  public boolean matches(NodeInterface node, HCDataInterface data) {
    if (node == null)
      return false;
    if (data == null)
      return false;
    if (kind != KIND_IF)
      return false;
    boolean result = false;
    String sizeColumn = (String) data.getState()[2];
    String colorColumn = (String) data.getState()[3];
    DataTypeInterface type;
    if (node.isGroup()) {
      type = data.getDataType((String) column, node.getGroupDefName());
      if (type == null)
        return false;
    } else
      type = (DataTypeInterface) column;
    double value = numeric ? node.getValue(type.getValueStoreIndex()) : Double.NEGATIVE_INFINITY;
    Object textValue = numeric ? null : node.getData(type.getName());

    if (op == OP_HAS_VALUE) {
      if (numeric) {
        result = value != Double.NEGATIVE_INFINITY;
        if (nonZero)
          result &= value != 0.0;
      } else {
        if (textValue != null) {
          if (presenceOnly)
            result = true; // No check of value
          else if (textValue.toString().length() > 0)
            result = true;
        }
      }
      return negate ? !result : result;
    }

    // did they set us to use the current size / color?
    if (op == OP_CURRENT_OPTION) {
      String valuestr;

      for (int i = 0; i < values.length; i++) {
        valuestr = values[i];

        if (valuestr.equalsIgnoreCase("SIZE")) {
          // test to see if they currently are showing size
          if (sizeColumn.equals(type.getName())) {
            result = true;
            break;
          }
        } else if (valuestr.equalsIgnoreCase("COLOR")) {
          // test to see if the current color column is the same as
          // whatever they gave us.
          if (colorColumn.equals(type.getName())) {
            result = true;
            break;
          }
        }
      }
      return negate ? !result : result;
    }

    // Use the values
    if (numeric) {
      switch (op) {
      case OP_EQ:
        if (type.isEnumerated()) {
          // In the enum case we just compare what the user gave us to
          // the value
          // that the current setting of the data has.
          Number num = type.getEnumerationMapping(values[0]);
          if (num == null)
            result = false;
          else
            result = (value == num.doubleValue());
        } else
          result = (value == numbers[0]);
        break;
      case OP_LT:
        result = (value < numbers[0]);
        break;
      case OP_LTE:
        result = (value <= numbers[0]);
        break;
      case OP_BOOL:
        result = (value == 1.0);
        break;
      case OP_RANGE_GT_LT:
        result = ((value > numbers[0]) && (value < numbers[1]));
        break;
      case OP_RANGE_GT_LTE:
        result = ((value > numbers[0]) && (value <= numbers[1]));
        break;
      case OP_RANGE_GTE_LT:
        result = ((value >= numbers[0]) && (value < numbers[1]));
        break;
      case OP_RANGE_GTE_LTE:
        result = ((value >= numbers[0]) && (value <= numbers[1]));
        break;
      default:
        return false;
      }
    } else {
      if (!presenceOnly) {
        if (textValue != null)
          result = values[0].equals(textValue.toString());
        else
          result = values[0].equals(textValue);
      }
    }
    return negate ? !result : result;
  }

}
