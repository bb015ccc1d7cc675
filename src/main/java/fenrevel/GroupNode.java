/*
 * Represents a group node in the tree, holding its display settings, sort settings and per-group
 * range data. Both constructors finish by calling initRanges. The copy constructor passes a new
 * FastHashtable(3) and null strings to the parent constructor, so the copy starts with fresh range
 * arrays rather than the source's. equals treats two groups as matching when their rangeValues,
 * TITLE data and groupDefName all agree.
 */
package fenrevel;

import java.awt.Color;

public class GroupNode extends Node {

   ObjectList linkedList = null;
   Node [] children = null;
   AutoGroupNode tree = null;
   double minValue = 0.0D;
   double scale = 1.0D;

   /**
    * Starts as a pair of negative infinities, the same starting value that initRanges gives each
    * range array.
    */
   double[] stdevLog = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
   int leafCount = 0;
   double[] rangeValues = null;
   int index = -1;
   ComparisonFunctionInterface comparisonFunction = null;
   String[] enumerations = null;
   int visibleCount = 0;
   int margin = -1;
   int depth2;
   Color fillColor;
   Color borderColor;
   Color labelColor;
   Color highlightColor;
   Color selectedColor;
   int groupType;
   int sortMode;
   int sortIndex = -1;
   int labelDepth = -1;
   String title;
   Object userObject;
   String groupDefName = null;
   boolean expanded = false;
   int tabHeight = 0;
   int modifiedCount = 0;
   TextLayout rangeParams = null;
   int padding, labelSpace;
   boolean showTab;


   public ObjectList getLinkedList()
   {
      return this.linkedList;
   }
   /**
    * Clones values, so changes to the copy's array do not reach the source. rangeValues and
    * comparisonFunction are shared by reference. Children, leafCount, visibleCount and expanded
    * are not copied, and sortIndex is reset to -1 instead of copied.
    */
   public GroupNode(GroupNode node) {
      super(new FastHashtable(3), null, null, node.treeMapData);
      this.values = node.values == null?null:(double[])((double[])node.values.clone());
      this.margin = node.margin;
      this.depth2 = node.depth2;
      this.selectedColor = node.selectedColor;
      this.userObject = node.userObject;
      this.fillColor = node.fillColor;
      this.borderColor = node.borderColor;
      this.groupType = node.groupType;
      this.sortIndex = -1;
      this.title = node.title;
      this.sortMode = node.sortMode;
      this.labelColor = node.labelColor;
      this.highlightColor = node.highlightColor;
      this.labelDepth = node.labelDepth;
      this.groupDefName = node.groupDefName;
      this.index = node.index;
      this.comparisonFunction = node.comparisonFunction;
      this.rangeValues = node.rangeValues;
      this.initRanges();
   }

   public GroupNode(TreeMapData treeMapData, 
                    FastHashtable hashtable, 
                    Object userObject, 
                    double[] values, 
                    String[] strings, 
                    Color selectedColor, 
                    int layoutMode, 
                    int depth2, 
                    Color fillColor, 
                    Color borderColor, 
                    int groupType, 
                    int sortIndex, 
                    String title, 
                    int sortMode, 
                    Color labelColor, 
                    Color highlightColor) {
      super(hashtable, values, strings, treeMapData);
      // The layoutMode argument is stored in margin.
      this.margin = layoutMode;
      this.depth2 = depth2;
      this.selectedColor = selectedColor;
      this.userObject = userObject;
      this.fillColor = fillColor;
      this.borderColor = borderColor;
      this.groupType = groupType;
      this.sortIndex = sortIndex;
      this.title = title;
      this.sortMode = sortMode;
      this.labelColor = labelColor;
      this.highlightColor = highlightColor;
      this.initRanges();
   }

   @Override
   public String getGroupDefName()
   {
      return this.groupDefName;
   }

   /**
    * Stores four separate two-element arrays, each set to negative infinity, under their own keys,
    * so updating one range never alters another. Calling it again replaces the arrays and drops
    * any ranges already gathered.
    */
   public void initRanges() {
      double[] colorRange = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
      this.data.put((Object)("_COLOR_RANGE_"), (Object)colorRange);
      double[] colorRangeLog = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
      this.data.put((Object)("_COLOR_RANGE_LOG_"), (Object)colorRangeLog);
      double[] groupColorRange = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
      this.data.put((Object)("_GP_COLOR_RANGE_"), (Object)groupColorRange);
      double[] groupColorRangeLog = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
      this.data.put((Object)("_GP_COLOR_RANGE_LOG_"), (Object)groupColorRangeLog);
   }

   @Override
   public NodeInterface[] getChildren() {
      return this.children;
   }

   @Override
   public int getLeafCount() {
      return this.leafCount;
   }

   @Override
   public boolean isGroup() {
      return true;
   }

   @Override
   public int getValueIndex(String valueName) {
      return this.treeMapData.getDataValueIndex(valueName, this.groupDefName);
   }

   /**
    * Overloads rather than overrides Object.equals, so it applies only to calls typed as Node. The
    * cast to GroupNode relies on isGroup returning true. Both rangeValues non-null means their
    * lengths and elements must match. Since != is used, a NaN entry never matches, while 0.0 and
    * -0.0 do. If only one is null, the nodes are unequal.
    */
   @Override
   public boolean equals(Node node) {
      if(!node.isGroup()) {
         return false;
      } else {
         if(this.rangeValues != null && ((GroupNode)node).rangeValues != null) {
            if(this.rangeValues.length != ((GroupNode)node).rangeValues.length) {
               return false;
            }

            for(int i = 0; i < this.rangeValues.length; ++i) {
               if(this.rangeValues[i] != ((GroupNode)node).rangeValues[i]) {
                  return false;
               }
            }
         } else if(this.rangeValues != ((GroupNode)node).rangeValues) {
            return false;
         }

         // This node's TITLE data must be non-null. The reference test on groupDefName covers the
         // case where both are null.
         return this.getData("TITLE").equals(node.getData("TITLE")) && (this.groupDefName == ((GroupNode)node).groupDefName || (this.groupDefName != null && this.groupDefName.equals(((GroupNode)node).groupDefName)));
      }
   }
}
