package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class BasicHilight implements NodeHighlighter {
  public BasicHilight() {
  }

  public void drawHilight(Node node, boolean deep, Color color, Graphics g, int alias_index, boolean useShape, GroupNode selectedParent) {
    if (node == null) return; // nothing to do
    GroupNode containingGroup = node.parentGroup; // for recursion
    g.setColor(color);
    if (useShape) {

      Rectangle rect = node.bounds;
      if (rect.width == 1) {  // draw lines
        g.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height);
      } else if (rect.height == 1) {
        g.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
      } else {   // cell with box

        g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);  // outer ring
        if (rect.width == 3 || rect.height == 3) { // special case for small rectangles (3x3, 3xN, Nx3)
          g.drawRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
        }
        g.drawRect(rect.x + 1, rect.y + 1, rect.width - 3, rect.height - 3);
        g.drawRect(rect.x + 2, rect.y + 2, rect.width - 5, rect.height - 5);
      }
      if (node.isGroup() && ((GroupNode) node).tree != null) {
        containingGroup = ((GroupNode) node).tree; // if node is an open bucket, containingGroup becomes
      } // the bucket itself, so it's children are not highlighted
    } else {
      if (node.isGroup()) {
        containingGroup = (GroupNode) node;
      }
    }
    if (deep) {
      drawOutlines(containingGroup, g, selectedParent);
    }
  }

  private static void drawOutlines(GroupNode startGN, Graphics g, GroupNode selectedParent) {
    if (startGN == null) return;
    if (startGN == selectedParent) return;
    Rectangle rect = startGN.bounds;
    g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
    drawOutlines(startGN.isGroup() && startGN.tree != null ? startGN.tree : startGN.parentGroup, g, selectedParent);
  }
}
