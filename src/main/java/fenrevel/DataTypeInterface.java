/*
 * Describes one data column: a type code, a name, a value range and an optional enumeration of
 * words to numbers. BasicFilter treats a null result from getEnumerationMapping as an unknown
 * word.
 */
package fenrevel;

public interface DataTypeInterface {
  public static final int NO_DATA = -1;
  public static final int NUMBER  = 0;
  public static final int DATE    = 1;
  public static final int COMPUTATIONAL_ATTRIB = 2;
  public static final int TEXT = 3;
  public static final int IMAGE  = 4;
  public static final int IMG_TRACK = 5;
  public static final int COL_TRACK = 6;
  public static final int IMAGE_PATH = 7;

  public int getType();
  public String getName();
  public String[] getEnumerations();
  public Number getEnumerationMapping(String enum_);
  public int getValueStoreIndex();
  public double getMin();
  public double getMax();
  public boolean isEnumerated();

}
