package fenrevel;

/**
 * Contains a description of a dataset.
 */
public class DataSpec implements Cloneable {
  /** defines the kind of data being described */
  public short kind;
  /** can this data be used? */
  public boolean enabled;
  /** name to be displayed in UI */
  public String label;
  /** array of the legal numerics */
  public Double[] values;
  /** array of the legal strings */
  public String[] options;
  /** Default value */
  public String defaultValue;

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
