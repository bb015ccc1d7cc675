/*
 * Represents a leaf of the tree map: string-keyed attributes such as TITLE and DESC live in a
 * FastHashtable, and numeric values live in a double array reached by index or by dimension name
 * through TreeMapData. As a leaf it reports no children, a leaf count of zero and no group, and it
 * counts as in the tree only while it has a parent group. A missing value reads as negative
 * infinity.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * A leaf node of the tree map.
 */
public class Node implements NodeInterface {
    /**
     * Shared by all nodes; each constructor takes the current value and increments it, so ids run
     * 0, 1, 2 in creation order.
     */
    static int nextId=0;
    int hcNodeId;
    TreeMapData treeMapData;
    GroupNode parentGroup=null;
    Rectangle bounds=null;
    boolean colorSet=false;
    Color color=null;
    int depth=0;

    double size=0;
    double colorValue=0;

    boolean selected=false;

    FastHashtable data;
    double[] values;
    String[] menuActions;
    int area;

    public int getHcNodeId() {
      return hcNodeId;
    }
    public String toString() {
        String res=getData("TITLE")+": sz="+size+" cl="+colorValue+" "+bounds+" ";
        
        if(values!=null) {
            for(int i=0; i<values.length; i++)
                res+=values[i]+",";
        }
        else
            res+="<none>";
        return res;
    }

    public Rectangle getShape() {
        return bounds;
    }
    public Object getData(String key) {
        return data.get(key);
    }

    public void setColor(Color c) {
        color=c;
        colorSet=true;
    }

   public void resetColor() {
        color=null;
        colorSet=false;
    }

   public void putData(String key, Object value) {
      data.put(key, value);
    }

   public void removeData(String key) {
      data.remove(key);
   }

    public NodeInterface getParent() {
        return parentGroup;
    }
    public NodeInterface[] getChildren() {
        return null;
    }
    public int getLeafCount() {
        return 0;
    }

    public boolean isTracked() {
        return data.get("_TRACK_IMG")!=null
                || data.get("_TRACK_COL")!=null;
    }

    public boolean isModified() {
        if(data.get("_MODIFIED_FLAG")!=null)
            return "true".equals(data.get("_MODIFIED_FLAG"));
        return false;
    }

    public boolean isGroup() {
        return false;
    }
    public boolean isAutoGroup() {
        return false;
    }
    public String getGroupDefName() {
        return null;
    }
    public boolean isInTree() {
        return parentGroup!=null;
    }
    public int getValueIndex(String dimName) {
        return treeMapData.getDataValueIndex(dimName, null);
    }
    public double getValue(int idx) {
        // A null array or an index outside the array yields negative infinity, the value the color
        // classes treat as missing.
        if(values==null || idx<0 || idx>=values.length)
            return Double.NEGATIVE_INFINITY;
        return values[idx];
    }
    public double getValue(String dimName) {
        return getValue(getValueIndex(dimName));
    }
    public void setValue(int idx, double value) {
        // Out-of-range indexes are ignored, but unlike getValue this expects a non-null values
        // array.
        if(idx<0 || idx>=values.length)
            return;
        values[idx]=value;
    }
    public void setValue(String dimName, double value) {
        setValue(getValueIndex(dimName), value);
    }

    public Node(FastHashtable data, double[] values, String[] valueNames,
                TreeMapData treeMapData) {
        this.hcNodeId = nextId++;
        this.data=data;
        this.values=values;
        this.menuActions = valueNames;
        this.treeMapData=treeMapData;
        bounds=new Rectangle(0,0,0,0);
    }

  public void setName(String name) {
    data.remove("TITLE");
    data.put("TITLE", name);
  }
  
    public void setDescription(String desc) {
      data.remove("DESC");
      data.put("DESC",desc);
  }
    
    /* checks title and values */
    public boolean equals(Node other) {
      // Needs a non-null TITLE on this node; values match when they are the same array or have
      // equal length and equal elements, so a NaN entry never matches.
      if(!getData("TITLE").equals(other.getData("TITLE")))
        return false;
      if(this.values==other.values)
        return true;
      if(this.values==null || other.values==null || this.values.length!=other.values.length)
        return false;
      for(int i=0; i<values.length; i++) {
        if(this.values[i]!=other.getValue(i))
          return false;
      }
      return true;
    }
    
    public int hashCode() {
      // One constant hash for every node keeps hashing consistent with any equality, at the price
      // of all nodes sharing one bucket.
      return 0;
    }
}
