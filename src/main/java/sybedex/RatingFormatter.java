/*
 * Shows a numeric rating as a row of full images plus an optional half image, and falls back to
 * the inherited text display when the rating is zero or below. The data key names three entries:
 * where to read the rating on a node, and the hcd keys of the full and half images. prepare or
 * fixedWidth works out how many images to show and stores this in fullCount and hasHalf, which
 * draw then reads, so one of them must run before draw. The fallback text is a no-rating message
 * that the nodatamessage option can replace.
 */
package sybedex;

import fenrevel.FastStringTokenizer;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Display ratings inside a mouseover window with an image display.
 */
public class RatingFormatter extends PlainTextFormatter {
    // adjustable information
    protected final static int  imageGap            = 2;
    protected final static String
                                NO_RATING_TEXT      =
                                    "No rating available";
    /**
     * Zero or below selects text mode in prepare, draw, getHeight, getActualWidth, percentNeeded
     * and fixedWidth.
     */
    protected double            rating;
    protected int               imageHeight;
    protected int               actualWidth2         = 0;
    protected String            ratingKey,
                                fullImageKey,
                                halfImageKey;
    protected int               rightMargin;
    protected int               leftMargin          = 0;
    /**
     * Written by prepare and fixedWidth and read by draw.
     */
    protected int               fullCount           = 0;
    protected boolean           hasHalf             = false;

    public RatingFormatter() {
        super();
        super.setData(NO_RATING_TEXT);
        rightMargin = 0;
    }

    public RatingFormatter(String tag, String spec) {
        // The super constructor already calls this class's setParams before this class's field
        // initializers run, so leftMargin and the other initialized fields are reset afterward;
        // the setParams call below applies the options and keys again.
        super(tag, "");
        // Set before setParams so that a nodatamessage option can replace this default text.
        super.setData(NO_RATING_TEXT);
        rightMargin = 0;
        setParams(null, tag, spec);
    }

    @Override
    public void setTagName(String tagName) { }

    @Override
    public void setData(String aString) {
        // Text that does not parse as a number gives a rating of 0, which shows the text fallback.
        try {
            setData(Double.valueOf(aString).doubleValue());
        } catch (Exception e) {
            rating = 0;
        }
    }

    public void setData(double aRating) {
        rating = aRating;
    }

    @Override
    public void setData(NodeInterface node, HCDataInterface hcd) {
        // if ratingKey is set, reset Data
        if ((ratingKey == null
                || ratingKey != null && ratingKey.length() == 0))
            return;

        rating = 0;
        double val;

        if (ratingKey != null && node != null) {
            val = node.getValue(ratingKey);
            if (val != Double.NEGATIVE_INFINITY)
                setData(val);
        }

    }

    @Override
    protected void parseOptions(String opts) {
        if (opts == null || opts.length() == 0)
            return;

        // The parent reads the text options first; margins here are clamped to 0..30 with 0 for
        // bad input, and nodatamessage also replaces the fallback text.
        super.parseOptions(opts);

        FastStringTokenizer st = new FastStringTokenizer(opts, ";");
        String aVal;
        int len;

        while (st.hasMoreTokens()) {
            aVal = st.nextToken();
            len = aVal.length();
            
            if (aVal.startsWith("rmargin:") && len > 8) {
                try {
                    rightMargin = Integer.parseInt(aVal.substring(8));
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
            } else if (aVal.startsWith("nodatamessage:") && len > 14) {
                // Must call the parent's setData, since this class's setData(String) parses a
                // number.
                super.setData(aVal.substring(14));
            }
        
        }
    }

    @Override
    public void setParams(String namePrefix, String tagOptions, String dataKey) {
		// The data key must hold three ';'-separated parts: rating key, full image key and half
		// image key. Fewer than three leaves all keys null, so prepare returns null and draw does
		// nothing; namePrefix and the inherited dataKey are not set here.
		parseOptions(tagOptions);
        halfImageKey = fullImageKey = ratingKey = null;
		FastStringTokenizer st = new FastStringTokenizer(dataKey, ";");
        if (st.hasMoreTokens())
            ratingKey = st.nextToken();
        if (st.hasMoreTokens())
            fullImageKey = st.nextToken();
		else {
            ratingKey = fullImageKey = halfImageKey = null;
            return;
        }
        if (st.hasMoreTokens())
            halfImageKey = st.nextToken();
		else {
            ratingKey = fullImageKey = halfImageKey = null;
            return;
        }
    }

    /**
     * Prepare for display, calculating height and width(s).
     * @param maxWidth Maximum width allowed.
     */
    @Override
    public Dimension prepare(Graphics g, HCDataInterface hcd, int maxWidth,
            NodeInterface node) {
        setData(node, hcd);
        return prepare(g, hcd, maxWidth);
    }

    /**
     * Prepare for display, calculating height and width(s).
     * @param maxWidth Maximum width allowed.
     */
    @Override
    public Dimension prepare(Graphics g, HCDataInterface hcd, int maxWidth) {
        fullCount = 0;
        hasHalf = false;
        Image fullImage = null,
              halfImage = null;
        if (fullImageKey == null || halfImageKey == null)
            return null;

        fullImage = (Image) hcd.getParam(fullImageKey);
        halfImage = (Image) hcd.getParam(halfImageKey);
        if (fullImage == null)
            return null;

		// A rating of zero or below uses the text layout instead.
		if (rating <= 0)
            return super.prepare(g, hcd, maxWidth);

        imageHeight   = fullImage.getHeight(null);
        int width        = fullImage.getWidth(null);
        // e.g. rating 3.7 with a 16-pixel full image and a 10-pixel half image: fullCount 3, the
        // 0.7 remainder adds the half image, totalWidth 58 and count 4.
        fullCount        = (int)Math.floor(rating);
        int totalWidth   = width * fullCount;
        int  count        = fullCount;

        if (halfImage != null) {
            // With no half image any fraction is dropped, e.g. 3.7 shows three images.
            hasHalf = rating - Math.floor(rating) >= .5;
            if (hasHalf) {
                totalWidth += halfImage.getWidth(null);
                count++;
                imageHeight = Math.max(imageHeight, halfImage.getHeight(null));
            }
        }

        // A rating above 0 but below 1 with no half image shown, such as 0.3, takes no space.
        if (count == 0)
            return new Dimension(0, 0);
        
        // Gaps fall only between images: continuing the example, 58 + 2*3 = 64 plus the margins.
        actualWidth2 = totalWidth + imageGap * (count - 1) + leftMargin + rightMargin;
        // The height returned here is the full image's, while getHeight returns imageHeight, which
        // also covers a taller half image.
        return new Dimension(actualWidth2, fullImage.getHeight(null));
    }

    /**
     * Draw the rating to g at (x,y).
     */
    @Override
    public void draw(Graphics g, HCDataInterface hcd, int x, int y) {
        Image fullImage = null,
              halfImage = null;
        if (fullImageKey == null || halfImageKey == null)
            return;

        fullImage = (Image) hcd.getParam(fullImageKey);
        halfImage = (Image) hcd.getParam(halfImageKey);
        if (fullImage == null)
            return;

		if (rating <= 0) {
            super.draw(g, hcd, x, y);
			return;
        }

        // Images sit side by side from the left margin, top-aligned at y, with imageGap between
        // them.
        int xPos = x + leftMargin;
        int width = fullImage.getWidth(null);
        for (int i = 0; i < fullCount; i++) {
            g.drawImage(fullImage, xPos, y, width,
                    fullImage.getHeight(null), null);
            xPos += width + imageGap;
        }

        if (hasHalf) {
            g.drawImage(halfImage, xPos, y, halfImage.getWidth(null),
                    halfImage.getHeight(null), null);
        }

    }

    /**
     * Return newly calculated height.
     */
    @Override
    public int getHeight() {
		if (rating <= 0)
            return super.getHeight();
        return imageHeight;
    }

    /**
     * Return the actual width.
     */
    @Override
    public int getActualWidth() {
		if (rating <= 0)
			return super.getActualWidth();
        return actualWidth2;
    }

    /**
     * Return 1 for right justify, 0 for center, -1 for left justify.
     */
    @Override
    public int getJustify() { return justify; }

    /**
     * The percentage of the width needed on the left side, for
     * positioning purposes.
     */
    @Override
    public double percentNeeded() {
		// In image mode no share of the width is requested.
		if (rating <= 0) {
			return super.percentNeeded();
        }
        return 0;
    }

    /**
     * Get the fixed width, if there is one. Otherwise, return 0.
     */
    @Override
    public int fixedWidth(HCDataInterface hcd) {
		if (rating <= 0)
			return super.fixedWidth(hcd);

        // Repeats prepare's count and width calculation and also updates fullCount and hasHalf,
        // which draw reads.
        fullCount = 0;
        hasHalf = false;
        Image fullImage = null,
              halfImage = null;
        if (fullImageKey == null || halfImageKey == null)
            return 0;
		int width;
		int count;

        fullImage = (Image) hcd.getParam(fullImageKey);
        halfImage = (Image) hcd.getParam(halfImageKey);
        if (fullImage == null)
            return 0;

        width = fullImage.getWidth(null);
        fullCount       = (int)Math.floor(rating);
        int totalWidth  = width * fullCount;
        count       = fullCount;

        if (halfImage != null) {
            hasHalf = rating - Math.floor(rating) >= .5;
            if (hasHalf) {
                totalWidth += halfImage.getWidth(null);
                count++;
            }
        }

        if (count == 0)
            return 0;

		return totalWidth + imageGap * (count - 1) + leftMargin + rightMargin;
    }
}
