/*
 * Draws a selection highlight on a node. When useShape is set, it draws a two-pixel bevel inset
 * from the node's bounds. When deep is set, it draws plain rectangles in the given color around
 * each enclosing group, which drawOutlines walks until it reaches the selected parent or runs out.
 * alias_index picks the bevel's direction.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class ButtonHilight implements NodeHighlighter {
  public ButtonHilight() {
  }

  /**
   * Without useShape, the node must be a GroupNode, since it is cast and outlining starts from it.
   */
  public void drawHilight(Node node, boolean deep, Color color, Graphics g, int alias_index, boolean useShape, GroupNode selectedParent) {
    if (node == null) return; // nothing to do
    Color c;
    if ((c = node.color) == null) return; // for groups that are off, color is null
    GroupNode containingGroup = node.parentGroup; // for recursion
    if (useShape) {

      Rectangle rect = node.bounds;
      int rectX = rect.x;
      int rectY = rect.y;
      int rectW = rect.width;
      int rectH = rect.height;
      // The inset is a tenth of each side, e.g. a 50x30 box gets margins 5 and 3; a 15-wide box
      // would get 1, which is raised to 2.
      int innerMargin = (rectW / 10);
      int innerMarginV = (rectH / 10);
      if (innerMargin < 2) {
        innerMargin = 2;
      } // less than 2 might make these inner rects collapse
      if (innerMarginV < 2) {
        innerMarginV = 2;
      }

      // Index 0 puts the dark edge top-left and the light edge bottom-right; any other index
      // reverses them, so the bevel faces the other way.
      if (alias_index == 0)
        g.setColor(darken(c));
      else
        g.setColor(lighten(c));
      g.drawLine(rectX + innerMargin, rectY + innerMarginV, rectX + rectW - 2 - innerMargin, rectY + innerMarginV);
      g.drawLine(rectX + innerMargin, rectY + 1 + innerMarginV, rectX + rectW - 3 - innerMargin, rectY + 1 + innerMarginV);
      g.drawLine(rectX + innerMargin, rectY + innerMarginV, rectX + innerMargin, rectY + rectH - 2 - innerMarginV);
      g.drawLine(rectX + 1 + innerMargin, rectY + innerMarginV, rectX + 1 + innerMargin, rectY + rectH - 3 - innerMarginV);

      if (alias_index == 0)
        g.setColor(lighten(c));
      else
        g.setColor(darken(c));
      g.drawLine(rectX + rectW - innerMargin, rectY + innerMarginV, rectX + rectW - innerMargin, rectY + rectH - innerMarginV);
      g.drawLine(rectX + rectW - 1 - innerMargin, rectY + 1 + innerMarginV, rectX + rectW - 1 - innerMargin, rectY + rectH - innerMarginV);
      g.drawLine(rectX + innerMargin, rectY + rectH - innerMarginV, rectX + rectW - innerMargin, rectY + rectH - innerMarginV);
      g.drawLine(rectX + 1 + innerMargin, rectY + rectH - 1 - innerMarginV, rectX + rectW - innerMargin, rectY + rectH - 1 - innerMarginV);

      if (node instanceof GroupNode && ((GroupNode) node).tree != null) {
        containingGroup = ((GroupNode) node).tree; // if node is an open bucket, containingGroup becomes
      } // the bucket itself, so it's children are not highlighted

    } else {
      containingGroup = (GroupNode) node;
    }
    if (deep) {
      g.setColor(color);
      drawOutlines(containingGroup, g, selectedParent);
    }
  }

  /**
   * Raises brightness by 0.35, capped at 1, and cuts saturation by the new brightness's distance
   * from 0.5, e.g. brightness 0.5 becomes 0.85 and saturation drops by 0.35.
   */
  static private Color lighten(Color c) {
    float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
    hsb[2] += .35f;
    if (hsb[2] > 1) hsb[2] = 1;
    hsb[1] -= Math.abs(hsb[2] - .5f);
    if (hsb[1] < 0) hsb[1] = 0;
    return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
  }

  /**
   * Lowers brightness by 0.35, floored at 0, and leaves hue and saturation as they are.
   */
  static private Color darken(Color c) {
    float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
    hsb[2] -= .35f;
    if (hsb[2] < 0) hsb[2] = 0;
    return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
  }

  /**
   * Frames startGN, then recurses into its tree when set, otherwise into its parent; stopping at
   * selectedParent leaves that group and everything above it unframed.
   */
  static private void drawOutlines(GroupNode startGN, Graphics g, GroupNode selectedParent) {
    if (startGN == null) return;
    if (startGN == selectedParent) return;
    Rectangle rect = startGN.bounds;
    // Width and height minus one keep the frame inside the bounds.
    g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
    drawOutlines(startGN instanceof GroupNode && startGN.tree != null ? startGN.tree : startGN.parentGroup, g, selectedParent);
  }
}
