package fenrevel;

import events.HCComponent;
import java.net.URL;
import java.util.HashMap;

/**
 * HCDataInterface is passed to the components that need access to data.
 * In general, only visible data is provided, which avoids the need for
 * clients to constantly compare lists of visible elements to their own list
 * of all elements. Some methods, however, give access to all tree elements.
*/
public interface HCDataInterface 
{
  /**
   * This list is useful for re-writing values to the LinkedList
  */
  public NodeInterface[] getLeafArray();
  
  /**
   * This array is of all the visible NODES in the tree (NOT just the
   * visible LeafNodes)
   * Should be used as if it's unmodifiable, although it can't be
   * returned validly as an unmodifiable FastVector
   */
  public FastVector getVisibleLeaves();

  /**
   * This list is useful when one wants only the visible enumerations
   * for a given value
   */
  public String[] getVisibleEnumerations(String valueName);
    
  /**
   * This list contains the complete set of enumerations for the given value
   */
  public String[] getEnumerations(String valueName, HashMap params);

  /**
   * The root of the full tree - useful for converting indexes into pointers 
   * for the tree, should be immutable
   */
  public NodeInterface getRoot();
    
  /**
   * The node representing the root of the visible tree
   */
  public NodeInterface getDisplayRoot();
  
  /**
   * The node representing the CURRENT zoom root of the tree
   */
  public NodeInterface getZoomRoot();
    
  /**
   * The most recently mouseover-ed node in the map display
   */
  public NodeInterface getCurrentNode();

  /**
   * The previous node to have been the current node
   */
  public NodeInterface getPreviousNode();

  /**
  DataTypeInterface is an interface you can use to retrieve information about
  the value names.  Use getValueIndex to get a unique number identifying a
  value type; when looping over many nodes, the indexes are quicker than
  a string equals.
  */
  public DataTypeInterface getDataType(String valueName);
  /**
   * Return the DataTypeInterface for a specific group's categoricalDataName
   */
  public DataTypeInterface getDataType(String valueName, String groupDefName);

  /**
   * This returns a unique number for that String name - use this integer for
   * quick access to node values, like this:
   * <pre>
   * double infoChange = node.getValue(getValueIndex("Information change"));
   * if (infoChange > threshold) {
   *    ...
   * </pre>
   */
  public int getValueIndex(String valueName);

  public Object getParam(Object paramName); // returns data-table parameters

  /**
   * Data can be accessed in one of two ways: 
   * <li>getParam(name) returns the parameter values, including 
   *    whatever has been overridden by the user
   * <li>getAppletParameter(name) returns whatever String has been 
   *    explicitly read in from the &lt;PARAM NAME=X ...&gt; tags.
   */
  public String getAppletParameter(String key);

  /**
   * Returns the tracked leaves.
   */
  public NodeInterface[] getTrackedLeaves();

  /**
   * Provides a handle for plugins to get the list of information for all of the
   * modified leaves in the dataset.
   **/
  public NodeInterface [] getModifiedLeaves();

  /**
   * Returns the value names.
   **/
  public String[] getValueNames();
  public String[] getOptionalNames();
  
  public String getNodeImagePath(Integer value);
  
  /**
   * Gets the document base URL. 
   */
  public URL getDocumentBase();

  /**
   * This triggers a redraw of the treemap.
   */
  public void redrawTreemap(boolean isImmediate);
  
  /**
   * Gets the extreme values in the array of group value ranges.
   */
  public double[] getGroupColorRange();

  /**
   * Gets the extreme values in the array of value [indicator] ranges.
   */
  public double[] getColorRange(boolean logSpace);

  /** Loads data through the given DataLoader after the given delay.
   */
  public long loadRealtimeData(double loadDaySec, String dataBase, String statusText,
                               DataLoader dataLoader, String dataAddOn, boolean dataLock, char filterType);

  /**
   * Set a HC status bar message.
   */
  public void setStatusMessage(String displayZone, String messages);
  
  public FastHashtable getBlackboard();

  public Object[] getState();

  public HCComponent getHCComponent();

}
