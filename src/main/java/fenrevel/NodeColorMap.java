/*
 * Maps exact color values to colors parsed from a comma-separated list of value:hexColor pairs.
 * init must run before getNodeColor, which compares the pairs in list order and uses the fallback
 * color for unmatched or missing values; groups get their default color or the background.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Gives a user fine grained control over colors by providing
 * a comma separated list of value:hexColor pairs; a value that
 * equals one of the listed values gets its color.
 */
public class NodeColorMap implements NodeColorInterface {
  private Color background = null;
  private Color fallbackColor = null;
  private double[] thresholds = null;
  private Color[] colors = null;

  public boolean supportsColorblind() {
    return false;
  }
  public void setColorblind(boolean flag) {
  }
  public void setEnumerationValues(DataTypeInterface info) {
  }
  public void init(String name, String colorDef, Color background,
                   Color fallbackColor, boolean legacyApletMode)
  throws Exception {
    this.background = background;
    this.fallbackColor = fallbackColor;
    try {
      FastStringTokenizer t = new FastStringTokenizer(colorDef.trim(), ",");
      int numTokens = t.countTokens();
      colors = new Color[numTokens];
      thresholds = new double[numTokens];
      for(int i=0; i<numTokens; i++) {
        String colorNum = t.nextToken();
        int pos = colorNum.indexOf(':');
        // A position of 0 or -1 means an empty value part or no colon, so ':ff0000' and 'ff0000'
        // are both rejected.
        if(pos<=0)
          throw new Exception("no mapping found in '"+colorNum+"'");
        thresholds[i]= Double.valueOf(colorNum.substring(0, pos));
        // E.g. '2.5:ff0000' gives threshold 2.5 and red; the hex part takes no '#' or '0x' prefix.
        colors[i]= new Color(Integer.parseInt(colorNum.substring(pos+1), 16));
      }
    }
    catch(Exception e) {
      // Every failure, including a null colorDef or a bad number, is rethrown with the whole
      // definition in the message.
      throw new Exception("Bad color_pts def formatting:"+colorDef+"("+e+")");
    }
  }
  public Color getBackground() {
    return background;
  }
  public void setDataRange(double[] size, double[] color, double[] count) {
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
      return fallbackColor;
      for(int i=0; i<thresholds.length; i++) {
        // Exact equality, so 1.0000001 does not match 1; the first equal entry wins.
        if(value==thresholds[i])
          return this.colors[i];
      }
      return fallbackColor;
  }
  public int numPoints() {
    // Gives -1 before init has parsed any pairs.
    return colors==null ? -1 : colors.length;
  }
  public void drawBar(Graphics g, Rectangle bar, boolean highlight,
                      FastVector classes, Color borderColor, boolean showError,
                      String errorColorStr) {
    // nop
  }

  public void drawEnum(Graphics g, Rectangle bar, boolean highlight,
                      FastVector classes, Color borderColor, int use,
                      boolean showError, String errorColorStr) {
    // nop
  }
}
