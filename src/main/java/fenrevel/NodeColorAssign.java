/*
 * Turns each node's color value straight into an RGB color, with negative infinity mapped to the
 * out-of-range color and groups given their default color or the background. It draws no legend,
 * ignores the data range and has no colorblind mode.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Uses the color value itself as an RGB color.
 * Missing values get the out-of-range color.
 */
public class NodeColorAssign implements NodeColorInterface {
  private Color background = null;
  private Color outOfRangeColor = null;

  public boolean supportsColorblind() {
    return false;
  }
  public void setColorblind(boolean flag) {
  }
  public void setEnumerationValues(DataTypeInterface info) {
  }
  public void init(String name, String colorDef, Color background,
                   Color outOfRangeColor, boolean legacyApletMode)
  throws Exception {
    this.background = background;
    this.outOfRangeColor = outOfRangeColor;
  }
  public int numPoints() {
    // Returns -1, the count NodeColorMap also reports before any colors are parsed.
    return -1;
  }
  public void drawBar(Graphics g, Rectangle box, boolean horizontal,
                      FastVector points, Color c, boolean drawLines,
                      String lineColor) {
  }
  public void drawEnum(Graphics g, Rectangle box, boolean horizontal,
                      FastVector points, Color c, int numPoints,
                      boolean drawLines, String lineColor) {
  }
  public Color getBackground() {
    return this.background;
  }
  public void setDataRange(double[] sizeRange, double[] colorRange,
                           double[] countRange) {
    // nop
  }
  public Color getGroupColor(double sum, double count, int childCount,
                             Color defaultColor, boolean useGroupDef) {
    if(defaultColor==null)
      return background;
    return defaultColor;
  }
  public Color getNodeColor(double size, double value) {
    if(value==Double.NEGATIVE_INFINITY)
      return outOfRangeColor;
    try {
      // The cast drops the fraction and Color keeps the low 24 bits as 0xRRGGBB, so 16711680.9
      // becomes 16711680, pure red; NaN casts to 0, black.
      return new Color((int)value);
    }
    catch(Exception e) {
      return outOfRangeColor;
    }
  }
}
