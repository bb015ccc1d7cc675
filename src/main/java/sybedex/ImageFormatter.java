/*
 * Shows one frame of an image strip, picked by an Integer frame index stored on a node, inside a
 * layout that measures before it draws. setData(node, hcd) draws the frame into a reusable
 * off-screen buffer and records the frame's size. prepare turns that size plus the margins into
 * the reported width and height, and draw copies only the frame's area of the buffer to the
 * target. When a node lookup finds no frame, size stays null, so prepare returns null and draw
 * does nothing. Options come from a semicolon-separated string read by parseOptions.
 */
package sybedex;

import fenrevel.FastStringTokenizer;
import fenrevel.FieldApplet;
import fenrevel.HCDataInterface;
import fenrevel.ImageStrip;
import fenrevel.NodeInterface;
import fenrevel.Statics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Display an image stored in an ImageStrip.
 */
public class ImageFormatter implements TextFormatter {
    // dimensions
    protected Dimension size;
    /**
     * Either supplied through setData(Image) or created on the first node lookup, then reused:
     * later frames are drawn into this same buffer instead of a new image.
     */
    protected Image     image = null; // permanent image component
    protected int       height;
    protected int       justify    = -1;
    protected int       actualWidth  = 0;
    /**
     * Key whose node value must be an Integer frame index; when null or empty, node lookups are
     * skipped once a size is known.
     */
    protected String    dataKey; // data node key
    protected int       rightMargin;
    protected int       leftMargin    = 0;

    public ImageFormatter() {
        rightMargin = 0;
    }

    /**
     * The first argument is parsed as the option string and the second becomes the data key.
     */
    public ImageFormatter(String tag, String opt) {
        this();
        setParams(null, tag, opt);
    }

    public void setTagName(String tagName) { }

    public void setData(String aString) { }

    /**
     * Size comes straight from the image, so without a node lookup the whole image is shown.
     */
    public void setData(Image image) {
        this.image = image;
        size = new Dimension(image.getWidth(null), image.getHeight(null));
    }

    public void setData(NodeInterface node, HCDataInterface hcd) {
        // Skips the lookup when there is no data key and a size already exists, so an image set
        // through setData(Image) is kept.
        if ((dataKey == null || dataKey != null && dataKey.length() == 0)
                && size != null)
            return;

        if (image == null)
            image = createImage(hcd);
        // Clearing size first means any path that finds no frame leaves size null, which makes
        // prepare return null and draw a no-op.
        reset();

        try {
            if (dataKey != null && node != null) {
                // The frame index picks both the reported size and the frame copied into the
                // buffer; size is set before the frame is drawn.
                ImageStrip is = (ImageStrip) hcd.getParam(Statics.MO_IMG_STRIP);
                Object o = node.getData(dataKey);
                if (o != null) {
                    Integer i = (Integer) o;
                    if (i != null) {
                        size = is.getDimension(i.intValue());
                        is.drawFrameTo(image, i.intValue());
                    }
                }
            }
        } catch (Exception ex) {
            // Failures such as a node value that is not an Integer are printed, not thrown; size
            // stays null unless the failure came from drawFrameTo after size was set.
            System.err.println("ImageFormatter: exception " + ex);
            ex.printStackTrace();
        }

    }

    private Image createImage(HCDataInterface hcd) {
        FieldApplet fieldApplet = (FieldApplet)hcd.getParam(Statics.FIELDAPPLET);
        // The buffer is MOVER_WIDTH wide and as tall as the applet, so it can be larger than one
        // frame; draw therefore clips to the frame size.
        return fieldApplet.makeImage(Statics.MOVER_WIDTH,fieldApplet.size().height);
    }

    private void reset() {
        size        = null;
        actualWidth = 0;
        height      = 0;
    }

    protected void parseOptions(String opts) {
        if (opts == null || opts.length() == 0)
            return;

        // Tokens are split on ';'; unknown tokens are ignored, and a later token of the same kind
        // overrides an earlier one.
        FastStringTokenizer st = new FastStringTokenizer(opts, ";");
        String aVal;
        int len;

        while (st.hasMoreTokens()) {
            aVal = st.nextToken();
            len = aVal.length();

            if (aVal.startsWith("justify:") && len > 8) {
                // The word after the colon is matched by prefix, so 'justify:centered' counts as
                // center; an unrecognised word leaves justify unchanged.
                if (aVal.startsWith("left", 8))
                    justify = -1;
                else if (aVal.startsWith("center", 8))
                    justify = 0;
                else if (aVal.startsWith("right", 8))
                    justify = 1;
            } else if (aVal.startsWith("rmargin:") && len > 8) {
                try {
                    rightMargin = Integer.parseInt(aVal.substring(8));
                    // Margins outside 0 to 30 fall back to 0, e.g. 'rmargin:45' gives 0 while
                    // 'rmargin:12' gives 12; an unparsable number also gives 0.
                    rightMargin = rightMargin >= 0 && rightMargin <= 30 ? rightMargin : 0;
                } catch (Exception e) {
                    rightMargin = 0;
                }
            } else if (aVal.startsWith("lmargin:") && len > 8) {
                try {
                    leftMargin = Integer.parseInt(aVal.substring(8));
                    leftMargin = leftMargin >= 0 && leftMargin <= 30 ? leftMargin : 0;
                } catch (Exception e) {
                    leftMargin = 0;
                }
            }

        }
    }

    public void setParams(String namePrefix, String tagOptions, String dataKey) {
        parseOptions(tagOptions);
        this.dataKey = dataKey;
    }

    /**
     * Prepare for display, calculating height and width(s).
     * @param maxWidth Maximum width allowed.
     */
    public Dimension prepare(Graphics g, HCDataInterface hcd, int maxWidth,
            NodeInterface node) {
        setData(node, hcd);
        return prepare(g, hcd, maxWidth);
    }

    /**
     * Prepare for display, calculating height and width(s).
     * @param maxWidth Maximum width allowed.
     */
    public Dimension prepare(Graphics g, HCDataInterface hcd, int maxWidth) {
        // maxWidth is not used: the frame is never scaled or cut to fit the available width.
        if (size == null)
            return null;

        height = size.height;
        // e.g. a 40-pixel-wide frame with lmargin 5 and rmargin 3 gives an actual width of 48.
        actualWidth = size.width + leftMargin + rightMargin;

        return new Dimension(actualWidth, height);
    }

    /**
     * Draw the image to g at (x,y).
     */
    public void draw(Graphics g, HCDataInterface hcd, int x, int y) {
        if (size == null)
            return;
        // Clipping a copy leaves the caller's clip unchanged; the clip keeps output to the frame's
        // area of the larger buffer, shifted right by the left margin.
        Graphics tg = g.create();
        tg.clipRect(x+leftMargin, y, size.width, size.height);
        tg.drawImage(image,x+leftMargin,y,null);
        tg.dispose();
    }

    /**
     * Return newly calculated height.
     */
    public int getHeight() { return height; }

    /**
     * Return the actual width, including margins.
     */
    public int getActualWidth() { return actualWidth; }

    /**
     * Return 1 for right justify, 0 for center, -1 for left justify.
     */
    public int getJustify() { return justify; }

    /**
     * The percentage of the width needed on the left side, for
     * positioning purposes.
     */
    public double percentNeeded()   { return 0; }

    /**
     * Get the fixed width, if there is one. Otherwise, return 0.
     */
    public int fixedWidth(HCDataInterface hcd) {
        if (size == null)
            return 0;
        // Same width as prepare reports, but computed directly from size without updating
        // actualWidth.
        return size.width + leftMargin + rightMargin;
    }
}
