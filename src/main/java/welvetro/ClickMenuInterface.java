package welvetro;

import fenrevel.FastHashtable;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The click menu that the treemap canvas pops up on a cell or a group.
 */
public interface ClickMenuInterface {

  /** Sets the item texts of the menu. */
  void setData(String[] items);

  /** Fills in the item texts for the node and returns the size of the menu. */
  Dimension prepare(Graphics g, FastHashtable config, int renderWidth, NodeInterface node, HCDataInterface dataSource);

  /** Draws the menu at x,y. */
  void draw(Graphics g, FastHashtable colorConfig, int x, int y, int renderWidth);

  /** Greys out an item. */
  void disable(int index);

  /** Moves the selection to the item under x,y; true if the menu must be redrawn. */
  boolean mouseMove(int x, int y);

  /** True if x,y is over the menu. */
  boolean overMenu(int x, int y);

  /** Returns the index of the enabled item at x,y, or -1. */
  int hitTest(int x, int y);
}
