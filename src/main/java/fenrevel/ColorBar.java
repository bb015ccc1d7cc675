package fenrevel;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Data model for the individual parts to be drawn as part of the
 * color bar display, including the data for the acutal ranges themselves
 * as well as labels. Also retains column name to determine if the color
 * bar needs to be redrawn.
 */
class ColorBar {

    boolean isEnum = false;
    Applet applet = null;
    boolean showNa = true;
    FastVector labels = new FastVector(5, 5);   // labels truncated to the maximum width
    FastVector labelCopy;

    NodeColorInterface colorScheme;     // the color scheme used
    int maxWidth = 60;
    double scaleMin, scaleMax;
    String schemeName;
    String columnName;
    String altColumnName;
    Color noDataColor;
    String noDataText;

    /**
     * Create a set of color bar descriptors that store the name of the color
     * scheme class and user range values, and pre-calculate the label widths.
     * @param font the font to use for labels
     * @param whichData the color scheme class name (index 0) and the column
     *                  name (index 1)
     * @param colorRange the bar type followed by the comma separated labels
     * @param schemeName name of the scheme to use or to reference results
     * @param applet context to obtain FontMetrics for calculating label widths
     *               and also to obtain color.maxwidth parameter
     */
    public ColorBar(Font font,
                    String[] whichData, String colorRange, String schemeName,
                    Applet applet)
                throws Exception {

        String colorTypeString;
        Class colorSchemeClass;
        try {
            colorSchemeClass = Class.forName("fenrevel." + whichData[0]);
            this.applet = applet;

            if (applet.getParameter("color.maxwidth") != null)
                maxWidth = Integer.parseInt(
                                applet.getParameter("color.maxwidth"));

            int pos;
            int start = 0;
            int end   = colorRange.length();
            int numLabels = 1 + start;

            // a leading 'no_n/a,' hides the n/a entry
            if (colorRange.toLowerCase().startsWith("no_n/a,")) {
                showNa = false;
                colorRange = colorRange.substring(7);
            }

            int comma = colorRange.indexOf(',');
            String type = (comma < 0
                            ? colorRange
                            : colorRange.substring(0, comma));

            if (type.equalsIgnoreCase("ENUM"))
                isEnum = true;

            start = comma + 1;
            if (start >= end)
                System.err.println("WARNING: colorbar: no labels listed: "
                                   + colorRange);
            colorRange = colorRange.substring(start);
            end = end - start;

            pos = -1;
            while (++pos < end) {
                pos = colorRange.indexOf(',', pos);
                if (pos == -1)
                    break;
                numLabels++;
            }

            colorScheme = (NodeColorInterface)colorSchemeClass.newInstance();
            // get the color and text to use for no-data

            if (applet.getParameter("color.nodata") != null) {
                noDataColor = new Color(Integer.parseInt(
                                        applet.getParameter("color.nodata"),
                                        16));
            } else {
                noDataColor = Color.gray;
            }

            if (applet.getParameter("color.nodata.text") != null) {
                noDataText = applet.getParameter("color.nodata.text");
            } else {
                noDataText = "n/a";
            }

            this.schemeName = schemeName;

            this.columnName = this.altColumnName = whichData[1];
            try {
                colorScheme.init(schemeName, columnName, null, noDataColor,
                                 isEnum);
            } catch (NumberFormatException ex) {
                // don't spit error message here-- later if needed
            }

            int numberOfPoints = colorScheme.numPoints();

            if (numLabels != numberOfPoints) {
                colorScheme = null;
                colorTypeString = null;

                throw new Exception("Number of labels != number of color pts "
                                    + numLabels + ":" + numberOfPoints
                                    + "('" + type
                                    + "' vs '" + whichData[1] + "')");
            }

            // number of labels now matches number of color evaluators

            FontMetrics fm = applet.getToolkit().getFontMetrics(font);

            int maxLabelWidth = 0;
            end = colorRange.length();
            String label;
            int llen;
            int index =  -1;

            do {
                int from = index + 1;

                if (from > end) {
                    break;
                }

                int to = colorRange.indexOf(',', from);

                label = (to < 0 ? colorRange.substring(from) :
                         colorRange.substring(from, to));
                label = label.trim();
                llen = 0;

                if (label.length() == 0) {
                    label = null;
                }
                else if ((llen = fm.stringWidth(label)) > maxWidth) {

                    llen = maxWidth;
                    label = truncateToWidth(label, maxWidth, fm);
                }

                if (llen > maxLabelWidth)
                    maxLabelWidth = llen;

                labels.addElement(label);
                index = to;
            } while (index != -1);

            labelCopy = labels.copy();
            this.maxWidth = maxLabelWidth;

        } catch (Exception e) {
            System.err.println("Error in colorbar def: " + e.getMessage());
        }
    }

    private String truncateToWidth(String s, int maxwidth,
                                   FontMetrics fm) {
        int index = 0;
        int width = 0;      // # of pixels
        int chwidth = 0;

        while ((index < s.length()) && (width <= maxwidth)) {
            chwidth = fm.stringWidth(s.substring(index, index+1));
            width += chwidth;
            index++;
        }

        return s.substring(0, index);
    }

    /**
     * Draw a color bar into a specified area of the screen
     * @param g Graphics instance
     * @param r1 rectangle defining area for bar
     * @param r2 rectangle defining area for enums
     * @param region clip region
     * @param showOriginal whether to show the original color or the alternate
     *                     for the color blind mode
     * @param toggleRegion the hit region for toggling the mode
     */
    public void draw(Graphics g, Rectangle r1, Rectangle r2,
                     Rectangle region, Color foreground, boolean showOriginal,
                     Rectangle toggleRegion, boolean colorblind,
                     Color eFG) {

        if (colorScheme == null) {
            return;
        }

        // draw the colorblind toggle if supported
        if (colorblind && colorScheme.supportsColorblind()) {
            FontMetrics fm = g.getFontMetrics();
            int tx = 0;
            int ty = -10;

            if (isEnum && r2 != null) {
                tx = r2.x;
                ty = r2.y;
            } else {
                if (r1 != null) {
                    tx = r1.x;
                    ty = r1.y;
                }
            }

            String sTitle = applet.getParameter("color.colorblind_toggle.text");
            if (sTitle == null)
                sTitle = "Alternate Color Scheme";
            if (Statics.INSTRUMENT) System.out.println("Color blind title ::"+sTitle);

            g.setColor(eFG);

            int width;
            int height = fm.getHeight();
            if (showOriginal) {

                g.drawString("Original Color Scheme", tx, ty - 5);
                width = fm.stringWidth("Original Color Scheme");
                g.drawLine(tx, ty - 4, tx + width, ty - 4);
            } else {
                g.drawString(sTitle, tx, ty - 5);
                width = fm.stringWidth(sTitle);
                g.drawLine(tx, ty - 4, tx + width, ty - 4);
            }

            toggleRegion.setBounds(tx, ty - height, width, height);
        } else {
            // nothing is drawn, so clear the hit region
            toggleRegion.setBounds(-1, -1, 0, 0);
        }

        // now draw the colors
        g = g.create();
        if (r1 != null) {
            if (r1.width > r1.height) {
                region.add(r1.x, r1.y + r1.height + 20);
            } else {
                region.add(r1.x + r1.width + 100, r1.y);
            }
        }

        g.clipRect(region.x, region.y, region.width+1, region.height+1);

        if (isEnum && r2 != null) {
            colorScheme.drawEnum(g, r2, r2.width > r2.height, labels,
                                 foreground, maxWidth, showNa, noDataText);
        } else if (r1 != null) {
              colorScheme.drawBar(g, r1, r1.width > r1.height, labels,
                                  foreground, showNa, noDataText);
        }
       g.dispose();
    }

}
