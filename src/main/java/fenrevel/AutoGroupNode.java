/*
 * A GroupNode subclass that passes every constructor argument unchanged to GroupNode. It differs
 * only in reporting true from isAutoGroup, so code that checks that method can tell these nodes
 * apart from plain group nodes.
 */
package fenrevel;

import java.awt.Color;

public class AutoGroupNode extends GroupNode
{
   public AutoGroupNode(TreeMapData tmdata, FastHashtable fld_map, Object xCat, double x[],
         String y[], Color borderColor, int depth, int partition, Color labelFGColor,
         Color labelBGColor, int attrib_offset, int leaf_min, String label, int mode,
         Color outerBorderHighlightColor, Color leafLayoutBorderDef)
   {
      super(tmdata, fld_map, xCat, x, y, borderColor, depth, partition, labelFGColor,
            labelBGColor, attrib_offset, leaf_min, label, mode, outerBorderHighlightColor,
            leafLayoutBorderDef);
   }

   public boolean isAutoGroup()
   {
      return true;
   }
}
