/*
 * Base for attributes whose value computeValue works out for a node and a peer, after init sets
 * the attribute up from a name, a serialized form and shared info. setup, getAllValues,
 * getCurrentIndex and getOpTime have defaults that do nothing or return null, -1 or 0.
 */
package fenrevel;

public abstract class ComputationalAttribute {

  public static final int PRE_GENERATION = 0;
  public static final int POST_GENERATION = 2;

  public abstract void init(String name, String serialized, FastHashtable cinfo, HCDataInterface hcData);

  public abstract ComputationalAttribute getAttributeInstance(String attributeClass,FastHashtable cinfo) throws Exception;

  public abstract double computeValue(String peer, NodeInterface ni, HCDataInterface hcData, FastHashtable cinfo);

  public abstract String toString();

  public void setup(String tag, HCDataInterface hcData, FastHashtable cinfo) {
  }

  public Object getAllValues(String data, NodeInterface ni, HCDataInterface hcData) {
    return null;
  }

  public int getCurrentIndex() {
    return -1;
  }

  public int getOpTime() {
    return 0;
  }


}
