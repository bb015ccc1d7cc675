/*
 * Declares loading into a TreeMapData for a FieldApplet: a group between two bounds, a span of
 * lines with given attribute names, and realtime data, plus reading the server's current time.
 */
package fenrevel;

public interface DataLoader {
  public abstract int loadGroup(FieldApplet fa, TreeMapData tmd, boolean voidDialog, String strStart, String strEnd);

  public abstract int load(FieldApplet fa, TreeMapData tmd, Macro mac, int startLine, int endLine, FastVector attributeNamesVector, boolean footerIncluded);

  public abstract boolean getRealtimeData(FieldApplet fa, TreeMapData tmd, FastVector attributeNamesVector,int startLine, String serName, double timeStamp,
                                 String lastTimeStamp, String currentTimeStamp, boolean trapSource, char separatorChar,boolean footerIncluded);
  public abstract boolean loadRealtimeData(FieldApplet fa, TreeMapData tmd);

  public abstract long getCurrentServerTime();
}
