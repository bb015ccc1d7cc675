/*
 * Base for a computation run as a Runnable: init gives it source names, prepare readies it and run
 * does the work. statusMessage starts as a computing notice.
 */
package fenrevel;

public abstract class DynamicDataFunction implements Runnable {
  String statusMessage = "Computing data...";

  public DynamicDataFunction() {
  }

  public abstract void init(String className, String sourceNames[], HCDataInterface hcdi);

  public abstract String[] getSourceDataNames();

  public abstract void prepare(HCDataInterface hcdi);

  public static String[] introspect() {
    return null;
  }

  public abstract void run();
}
