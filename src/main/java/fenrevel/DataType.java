/*
 * Describes one data column: a numeric type code, a name, a store index, missing and screened
 * flags, and a running min/max range. An enumerated column also has a map from each value to its
 * number. getEnumerations turns that map's keys into a sorted string array. updateRange widens the
 * range one value at a time, and resetRange clears it. Negative infinity marks a range bound that
 * has no value yet.
 */
package fenrevel;

import java.text.SimpleDateFormat;

public class DataType implements DataTypeInterface
{
   boolean enumerated = false;
   int type;
   String name;

   boolean missing = false;
   boolean screened = false;

   int occurrences = 0;
   /**
    * Both bounds start at negative infinity, the "unset" marker that resetRange restores and
    * updateRange tests for.
    */
   double min = Double.NEGATIVE_INFINITY, max = Double.NEGATIVE_INFINITY;

   int storeIndex = -1;
   FastHashtable enumerationMap = null; // enumeration type only; maps each
                                       // value to its number

   SimpleDateFormat dateFormat = null;
   ComputationalAttribute computation = null;

   public int getType()
   {
      return type;
   }

   public String getName()
   {
      return name;
   }

   public boolean isEnumerated()
   {
      return enumerated;
   }

   /**
    * Return null if not an enumeration
    * @return Can modify the return array itself, and not mess up class
    */
   public String[] getEnumerations()
   {
      if (!enumerated)
         return null;

      // String keys are copied and Double keys are turned into strings with toString. A key of any
      // other class leaves its slot null.
      Object values[] = enumerationMap.getKeyArray();
      String ans[] = new String[values.length];

      for (int i=0; i<ans.length; i++) {
         if (values[i] instanceof String)
            ans[i] = new String((String) values[i]);
         else if (values[i] instanceof Double)
            ans[i] = ((Double) values[i]).toString();
      }

      // Sort list now. Two options.
      // Sort strings or values, depending on type
      for (int i=0; i<ans.length; i++) 
         for (int j=i; j<ans.length; j++) {
            // Exchange sort: each pass over i puts the smallest remaining entry at position i.
            // Type 1 orders entries by the number each string maps to, and every other type orders
            // them alphabetically. For example, with type 1 and "b"->1, "a"->2, the result is
            // ["b","a"].
            if (type == 1) {
               Double xi = (Double) enumerationMap.get(ans[i]),
                      xj = (Double) enumerationMap.get(ans[j]);
               if ( xj.doubleValue() < xi.doubleValue()) {
                  String tmp = ans[i];
                  ans[i] = ans[j];
                  ans[j] = tmp;
               }               
            }
            else {
               if ( ans[j].compareTo(ans[i]) < 0) {
                  String tmp = ans[i];
                  ans[i] = ans[j];
                  ans[j] = tmp;
               }
            }
         }
      return ans;
   }

   /** @return null if not an enum type */
   public Number getEnumerationMapping(String key)
   {
      // A column that is not enumerated gives null without touching enumerationMap, which may be
      // null in that case.
      return (enumerated) ? (Number) enumerationMap.get(key) : null;
   }

   public int getValueStoreIndex()
   {
      return storeIndex;
   }

   public double getMin()
   { return min; }

   public double getMax()
   { return max; }

   public void resetRange()
   {
      min = max = Double.NEGATIVE_INFINITY;
   }

   public void updateRange(double val)
   {
      // min skips negative-infinity values and takes any value while it is still unset. max needs
      // no such check, because any real value beats its negative-infinity start. For example,
      // after a reset, updating with 5 and then 3 gives min 3 and max 5.
      if ( (val != Double.NEGATIVE_INFINITY) && ( (val < min) || (min == Double.NEGATIVE_INFINITY)) )
         min = val;
      if (val > max)
         max = val;
   }
   
   public void setMissing(boolean isMissing)
   {
	   this.missing = isMissing;
	   // Every call prints a trace line naming the column, even when the flag does not change.
	   System.out.println("DataType: setting col MISSING flag = "+isMissing+" for type "+this.name);
   }
   
   public boolean isMissing()
   {
	   return this.missing;
   }
   
   public void setScreened(boolean isScreened)
   {
	   this.screened = isScreened;
	   System.out.println("DataType: setting col SCREENED flag = "+isScreened+" for type "+this.name);
   }
   
   public boolean isScreened()
   {
	   return this.screened;
   }
   
}
