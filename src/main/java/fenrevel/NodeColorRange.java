package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Controls how values are transformed into colors.  Values are mapped
 * to colors interpolated between a list of color points, either spread
 * evenly over the data range or placed at explicit thresholds.
 */
public class NodeColorRange implements NodeColorInterface {
  private Color background = null;
  private Color outOfRangeColor = null;
  private Color colors[] = null;
  private double thresholds[] = null;
  private int[] deltaRed = null;
  private int[] deltaGreen = null;
  private int[] deltaBlue = null;

  private boolean logScale = false;
  private boolean stepped = false;
  private boolean explicitThresholds =false;
  private double minValue, maxValue;

  public boolean supportsColorblind() {
    return false;
  }
  public void setColorblind(boolean flag) {
  }
  public void setEnumerationValues(DataTypeInterface info) {
  }
  /**
   * Only the first character of each option after the first two "^" parts counts: 'o' sets
   * logScale, 's' sets stepped, and any other option is ignored.
   */
  public void init(String name, String colorDef, Color background,
                   Color outOfRangeColor, boolean legacyApletMode)
  throws Exception {
    this.background = background;
    this.outOfRangeColor = outOfRangeColor;
    FastStringTokenizer t = new FastStringTokenizer(name, "^");
    // skip the first two parts; the rest are options
    t.nextToken();
    t.nextToken();
    while(t.hasMoreTokens()) {
      String token = t.nextToken().trim();

      if(token.charAt(0)=='o') {
        logScale = true;
      }
      else if(token.charAt(0)=='s')
        stepped = true;
    }

    try {
      t = new FastStringTokenizer(colorDef.trim(), ",");
      int numTokens = t.countTokens();
      colors = new Color[numTokens];
      thresholds = new double[numTokens+1];
      // Sentinel above the last point, so colorAt can always read thresholds[upper] for the top
      // segment.
      thresholds[numTokens] = Double.MAX_VALUE;
      for(int i=0; i<numTokens; i++) {
        String colorThreshold = t.nextToken();

        // 2nd form does not have threshold mapping
        int pos = colorThreshold.indexOf(':');
        if(pos>=0) {
          explicitThresholds=true;
          colors[i] = new Color(Integer.parseInt(colorThreshold.substring(0,pos), 16));
          thresholds[i]= Double.valueOf(colorThreshold.substring(pos+1));
          if(!logScale)
            thresholds[i] = TreeMapData.toLog(thresholds[i]);
          // Only a third equal threshold in a row is raised by 1e-7. The middle point then owns a
          // tiny segment, so a value exactly at the threshold maps to colors[i-1]. Two equal
          // thresholds stay a sharp step.
          if(i>1 && thresholds[i]==thresholds[i-1] && thresholds[i]==thresholds[i-2])
            thresholds[i] += .0000001;
        }
        else {
          // no explicit threshold: mark the ends, and the middles with MIN_VALUE
          colors[i] = new Color(Integer.parseInt(colorThreshold, 16));
          // Double.MIN_VALUE is the smallest positive double, not the most negative. colorAt
          // replaces only the two end markers with the data range.
          if(i==0)
            thresholds[i] = -Double.MAX_VALUE;
          else if(i==numTokens-1)
            thresholds[i] = Double.MAX_VALUE;
          else
            thresholds[i]=Double.MIN_VALUE;
        }
      }
    }
    catch(Exception e) {
      // Any parse failure, such as bad hex or a non-numeric threshold, is reported with the whole
      // colorDef.
      throw new Exception("Bad color_pts def formatting:"+colorDef+"("+e+")");
    }

    // Step through and compute per-component deltas between each pair of
    // colors.
    deltaRed = new int[colors.length-1];
    deltaGreen = new int[colors.length-1];
    deltaBlue = new int[colors.length-1];
    for(int i=0 ; i<colors.length-1 ; i++) {
      // Deltas are signed and one shorter than colors. For example, 0000FF to FF0000 gives
      // deltaRed 255 and deltaBlue -255.
      deltaRed[i] = colors[i+1].getRed() - colors[i].getRed();
      deltaGreen[i] = colors[i+1].getGreen() - colors[i].getGreen();
      deltaBlue[i] = colors[i+1].getBlue() - colors[i].getBlue();
    }
  }
  public int numPoints() {
    // Returns -1 until init has set colors.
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

  public Color getBackground() {
    return background;
  }
  public void setDataRange(double[] size, double[] color, double[] count) {
    // stepped takes precedence over logScale when choosing which min/max pair bounds the colors.
    if(stepped)
      { minValue=count[0]; maxValue=count[1]; }
    else if(logScale)
      { minValue=size[0]; maxValue=size[1]; }
    else
      { minValue=color[0]; maxValue=color[1]; }
  }
  public Color getGroupColor(double sum, double count, int childCount,
                             Color defaultColor, boolean useGroupDef) {
    if(!useGroupDef) {
      if(defaultColor==null)
        return background;
      return defaultColor;
    }

    double val=sum;
    if(logScale)
      val=count;

    // This is tested before dividing. A zero childCount gives infinity or NaN rather than an
    // exception, and colorAt matches no segment for those.
    if(val==Double.NEGATIVE_INFINITY)
      return outOfRangeColor;
    try {
      val = val/childCount;
      if(!explicitThresholds)
        val = normalize(val, minValue, maxValue, colors.length-1);
      return colorAt(val);
    }
    catch(Exception e) {
      return outOfRangeColor;
    }
  }

  public Color getNodeColor(double size, double value) {
    double val = size;
    if(logScale)
      val = value;
    if(val==Double.NEGATIVE_INFINITY)
      return outOfRangeColor;
    try {
      if(!explicitThresholds)
        val = normalize(val, minValue, maxValue, colors.length-1);
      return colorAt(val);
    }
    catch(Exception e) {
      // Any exception thrown during the lookup maps to outOfRangeColor.
      return outOfRangeColor;
    }
  }

  /**
  * Normalizes a value to the range from 0.0 to range.
  * <P>
  *
  * @param value  Input value which must, in theory, be in the range
  *   from min to max.
  * @param min    Minimum of all values
  * @param max    Maximum of all values
  * @param range  The normalized value should range from 0.0 to range
  * @return the normalized values
  */
  private static double normalize(double value, double min, double max, double range) {
    // Maps min..max onto 0..range. For example, min 10, max 30, range 2: value 20 gives 1.0. Equal
    // min and max yield infinity or NaN.
    return (value - min) / (max - min) * range;
  }

  /**
  * Given a normalized value (or a raw value when explicit thresholds
  * are used), determines the corresponding color in the color array.
  *
  * @param value  the value to look up
  * @return the numerically interpolated between color, if appropriate
  */
  private Color colorAt(double value) {
    if (colors == null)
      return null;
    int i = 0;
    // Segments are scanned top down. Segment i spans [thresholds[i], thresholds[i+1]), or [i, i+1)
    // when normalized, so a value equal to the top bound matches none.
    for(int upper=colors.length; upper>0; upper--) {
      i = upper-1;
      double minThreshold, maxThreshold;
      if(explicitThresholds) {
        minThreshold = thresholds[i];
        maxThreshold = thresholds[upper];
        // End markers are replaced by the data range. When minThreshold was the top marker,
        // maxThreshold keeps its sentinel.
        if(minThreshold==-Double.MAX_VALUE) minThreshold=minValue;
        if(minThreshold==Double.MAX_VALUE) minThreshold=maxValue;
        else if(maxThreshold==Double.MAX_VALUE) maxThreshold=maxValue;
      }
      else {
        minThreshold = i;
        maxThreshold = upper;
      }
      if(value<maxThreshold && value>=minThreshold) {
        // A value exactly on a point gets that point's color unblended.
        if(value>minThreshold) {
          // stepped colors do not interpolate the top segment
          if(stepped && upper==colors.length)
            return colors[i];
          double interval;
          if(explicitThresholds)
            interval = (value-minThreshold)/(maxThreshold-minThreshold);
          else
            interval = value-i;
          // interval lies in [0,1), so each component stays between the two endpoint colors,
          // within 0-255. The cast truncates, so 0+255*0.5 gives 127.
          int newRed = (int)(colors[i].getRed()+deltaRed[i]*interval);
          int newGreen = (int)(colors[i].getGreen()+deltaGreen[i]*interval);
          int newBlue = (int)(colors[i].getBlue()+deltaBlue[i]*interval);
          return new Color(newRed, newGreen, newBlue);
        }
        return colors[i];
      }
    }
    // After an unmatched scan i is 0, so stepped mode falls back to the first color.
    if(stepped)
      return colors[i];
    return outOfRangeColor;
  }
}
