package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
* Interface to various coloring schemes used for node based color fills.
*/
public interface NodeColorInterface {

  /**
  * Initializes with the given data type specified in the name, definition
  * specified in spec, and default color for nodes.
  * <P>
  *
  * @param name    the data type specification
  * @param spec    the color points string
  * @param bgColor the background color
  * @param defaultColor the default color
  * @throws Exception if an error occurs
  */
  public void init(String name, String spec, Color bgColor,
                   Color defaultColor, boolean legacyApplet)
  throws Exception;

  /**
  * Gets the color corresponding to a particular value.
  * <P>
  *
  * @param size the size value
  * @param color the color value
  * @return the computed color
  */
  public Color getNodeColor(double size, double color);
  
  public Color getBackground();

  /**
  * Gets the group color corresponding to a particular color, sum, count
  * and group def.
  * <P>
  *
  * @param sum the accumulated values
  * @param count the count of nodes that were summed
  * @param defaultColor the default color used if no specific color mapping exists
  * @return the computed color
  */
  public Color getGroupColor(double sum, double color, int count, Color defaultColor, boolean mappable);

    /**
  * Sets min and max values from the passed in ranges
  * <P>
  *
  */
  public void setDataRange(double[] freshSizeRange, double[] freshColorRange, double[] freshCountRange);

  /**
   * number of color points, or -1 if there are none
   */
  public int numPoints();


  public void drawBar(Graphics g, Rectangle bar, boolean highlight, FastVector classes,
                      Color borderColor, boolean showLines, String lineColor);
  // enum
  public void drawEnum(Graphics g, Rectangle bar, boolean highlight, FastVector classes,
                      Color borderColor, int children, boolean showLines, String lineColor);

  public boolean supportsColorblind();

  public void setColorblind(boolean isColorblind);

  public void setEnumerationValues(DataTypeInterface info);
}
