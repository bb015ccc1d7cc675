package fenrevel;

import java.awt.Rectangle;

/**
The NodeInterface is the general interface of nodes (basic nodes and group nodes).
*/

public interface NodeInterface {

   public final static String IMG_TRACK="_TRACK_IMG";
   public final static String COL_TRACK="_TRACK_COL";
/**
Data key used to store the title of the node.
*/
   public final static String TITLE="TITLE";
/**
Data key used to store the description of the node.
*/
   public final static String DESCRIPTION="DESC";
/**
NO VALUE in read values
   */
   public final static double NO_VALUE=Double.NEGATIVE_INFINITY;
/**
Keys used to access value range parameters such as minimum and maximum.
*/
   public final static String COLOR_RANGE = "_COLOR_RANGE_";
   public final static String GROUP_COLOR_RANGE = "_GP_COLOR_RANGE_";
   public final static String COLOR_RANGE_LOG = "_COLOR_RANGE_LOG_";
   public final static String GROUP_COLOR_RANGE_LOG = "_GP_COLOR_RANGE_LOG_";
   public final static int MIN = 0;
   public final static int MAX = 1;
/**
Key used to access updated flag.
*/
   public static final String MODIFIED_FLAG="_MODIFIED_FLAG";
   public static final String MOD_TRACK="_MOD_IMG";

/**
Obtains the shape of the displayed node.
@return a Rectangle that define the rectangular bounding box of the node
*/
   public Rectangle getShape();

/**
Accesses to the value of the value numb.
@param index The index (number) of the value that should be accessed.
@return The value requested (possibly NO_VALUE if missing)
*/
   public double getValue(int index);

/**
Accesses to the value whose name is name.
@param name The name of the value that should be accessed.
@return The value requested (possibly NO_VALUE if not found or missing).
*/
   public double getValue(String name);

/**
Assigns the value numb to value.
@param index The index (number) of the value that must be updated.
@param value The value to assign to the specified field
*/
   public void setValue(int index,double value);

/**
Assigns the value whose name is specified ot value
@param name The name of the field that must be updated.
@param value The value to assign to the specified field
*/
   public void setValue(String name,double value);

/**
Gets a reference to the data attached to this node/group.
*/
   public Object getData(String key);

/**
Attaches some data to this node/group.
*/
   public void putData(String key,Object value);

/**
Removes some data from this node/group.
*/
   public void removeData(String key);

/**
Finds the numeric index of a named value.
@param key The value name
@return The value index (-1 if not found)
*/
   public int getValueIndex(String key);



/**
Obtains a reference to the group node if this node is inside a group (null otherwise).
@return The group node that this node is a member of
*/
   public NodeInterface getParent();

/**
Obtains the children of this node (null if it is a leaf).
@return The list of children, or null if this node is a leaf.
*/
   public NodeInterface[] getChildren();

   public int getLeafCount();
   
/**
Returns the tracked state for this node/group.
@return true if this node is tracked.
*/
   public boolean isTracked();

/**
Returns the modified state for this node.
@return true if this node has been modified.
*/
   public boolean isModified();

/**
  Returns true it this node is a group.
  @return true if this node is a group.
*/
  public boolean isGroup();

/**
  Returns true it this node is an auto group.
  @return true if this node is an auto group.
*/
  public boolean isAutoGroup();

//get the tree status
public boolean isInTree();

//get the name defining the group
public String getGroupDefName();

  
}
