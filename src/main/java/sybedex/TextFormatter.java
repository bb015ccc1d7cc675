/*
 * Declares what a text formatter must offer: setters for its tag name, data and parameters;
 * prepare methods that return a Dimension for a Graphics context within a maximum width; and a
 * draw method that paints at given coordinates.
 */
package sybedex;

import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;

import java.awt.Dimension;
import java.awt.Graphics;

public interface TextFormatter {
  public void setTagName(String tagName);
  public void setData(String data);
  public void setData(NodeInterface node, HCDataInterface data);
  public void setParams(String prefix, String options, String dataColumn);
  public Dimension prepare(Graphics g, HCDataInterface data, int maxWidth, NodeInterface node);
  public Dimension prepare(Graphics g, HCDataInterface data, int maxWidth);
  public void draw(Graphics g, HCDataInterface data, int x, int y);
  public int getHeight();
  public int getActualWidth();
  public int getJustify();
  public double percentNeeded();
  public int fixedWidth(HCDataInterface data);
}
