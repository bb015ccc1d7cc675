/*
 * Turns a string, given directly or looked up on a node, into word-wrapped text and paints it.
 * setData parses the string into parts through DataParser. prepare copies parts into layoutParts
 * and, measuring with the chosen font, inserts line-break tags and shortens or splits words so
 * each line fits maxWidth and the kept characters stay within maxLength. draw then walks
 * layoutParts, painting strings one space apart and moving down a line at each non-string element.
 * prepare must run before draw, since draw relies on layoutParts and lineHeight from it. Fonts and
 * colors come from option tokens and from values stored in the HCDataInterface.
 */
package sybedex;

import fenrevel.FastStringTokenizer;
import fenrevel.FastVector;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

/**
 * Format a string of text with word wrap, and basic descriptive
 * information from the node.
 */
public class PlainTextFormatter implements TextFormatter {
    protected String   namePrefix    = "";
    protected final static String
                      noDataText = "No Data Available";
    /**
     * parts holds the parsed input and is never changed by layout; layoutParts is rebuilt from a
     * copy on every prepare, so re-preparing at a new width starts again from the original words.
     */
    protected FastVector    parts, // top-level parsed tags
                            layoutParts; // after line-wrap, strings and line breaks
    /**
     * Set in prepare from the font metrics and used by draw as the step between lines.
     */
    protected int      lineHeight;
    protected int      pad;
    protected int      totalHeight;
    /**
     * bold, italic and boldItalic select among the four font variants; truncate chooses shortening
     * with '...' over splitting for words wider than a line.
     */
    protected boolean  bold     = false,
                       italic   = false,
                       boldItalic = false,
                       truncate = false;
    protected int      justify  = -1;
    protected boolean  underline    = false;
    protected int      actualWidth  = 0;
    /**
     * Upper bound on kept characters, where each word counts its length plus one for its
     * separating space.
     */
    protected int      maxLength    = 250;
    protected String   dataKey;
    protected String   noDataMessage = PlainTextFormatter.noDataText;
    /**
     * Kept as a fraction between 0 and 1, parsed from a percentage.
     */
    protected double   percentWidth    = 1;
    protected boolean  fillWidth    = false;
    protected String   fontBase;
    protected Color    textColor;
/**
 * Attribute map shared by prepare and draw and passed to deriveFont; both overwrite its UNDERLINE
 * entry on each call so it follows the underline flag.
 */
Hashtable<TextAttribute, Object> attributes = new Hashtable<TextAttribute,Object>();

    public PlainTextFormatter() {
        super();
    }

    /**
     * setParams receives tag as the option string and opt as the data key; the assignments after
     * it override any percentwidth option parsed from tag.
     */
    public PlainTextFormatter(String tag, String opt) {
        super();
        setParams(null,tag,opt);
        percentWidth = 1;
        fillWidth = false;
    }

    public void setTagName(String tagName) { }

    /**
     * Replaces parts with the parsed form of the string; layoutParts is rebuilt only at the next
     * prepare.
     */
    public void setData(String aString) {
        parts = new FastVector();
        DataParser.parse(aString,parts,true);
    }

    public void setData(NodeInterface node, HCDataInterface hcd) {
        // if dataKey is set, reset Data
        if ((dataKey == null || dataKey != null && dataKey.length() == 0)
                && parts != null)
            return;

        Object o = null;

        if (dataKey != null && node != null) {
            o = node.getData(dataKey);

            // try to get some default keys
            if (o == null) {
                // Special keys derived from the node's bounding rectangle, used only when the node
                // has nothing under the key; e.g. a 10 by 20 shape gives '200' for _AREA.
                Rectangle origRect = new Rectangle(node.getShape());

                if (dataKey.equals("_AREA"))
                    o = Integer.toString(origRect.width * origRect.height);
                else if (dataKey.equals("_WIDTH"))
                    o = Integer.toString(origRect.width);
                else if (dataKey.equals("_HEIGHT"))
                    o = Integer.toString(origRect.height);
                else if (dataKey.equals("_X"))
                    o = Integer.toString(origRect.x);
                else if (dataKey.equals("_Y"))
                    o = Integer.toString(origRect.y);
            }
        }

        // A non-null value is shown through its toString; otherwise the configured no-data message
        // is displayed.
        if (o != null && (o instanceof String || o.toString() != null))
            setData(o.toString());
        else
            setData(noDataMessage);
    }

    protected void parseOptions(String opts) {
        if (opts == null || opts.length() == 0)
            return;
        FastStringTokenizer st = new FastStringTokenizer(opts, ";");
        String aVal;
        int len;

        while (st.hasMoreTokens()) {
            aVal = st.nextToken();
            len = aVal.length();

            // Only one character after the colon is checked: bold is on only for '1', italic for
            // '2', underline for '0', bolditalic for '3' and strtrunc for '1'; any other character
            // turns that flag off.
            if (aVal.startsWith("bold:") && len > 5) {
                try {
                    bold = (aVal.charAt(5) == '1');
                } catch (Exception e) {
                    bold = false;
                }
            } else if (aVal.startsWith("italic:") && len > 7) {
                try {
                    italic = (aVal.charAt(7) == '2');
                } catch (Exception e) {
                    italic = false;
                }
            } else if (aVal.startsWith("underline:") && len > 10) {
                try {
                    underline = (aVal.charAt(10) == '0');
                } catch (Exception e) {
                    underline = false;
                }
            } else if (aVal.startsWith("bolditalic:") && len > 11) {
                try {
                    boldItalic = (aVal.charAt(11) == '3');
                } catch (Exception e) {
                    boldItalic = false;
                }
            } else if (aVal.startsWith("justify:") && len > 8) {
                if (aVal.startsWith("left", 8))
                    justify = -1;
                else if (aVal.startsWith("center", 8))
                    justify = 0;
                else if (aVal.startsWith("right", 8))
                    justify = 1;
            } else if (aVal.startsWith("nodatamessage:") && len > 14) {
                // The message is taken as written, so it may contain ':' but not ';', which
                // separates tokens.
                noDataMessage = aVal.substring(14);
            } else if (aVal.startsWith("percentwidth:") && len > 13) {
                try {
                    // A negative value also turns on fillWidth; values in (0,100] become fractions
                    // and anything else becomes 1. E.g. 'percentwidth:-50' gives fillWidth and
                    // 0.5, and 'percentwidth:150' gives 1.
                    percentWidth = Double.valueOf(aVal.substring(13)).doubleValue();
                    if (percentWidth < 0) {
                        fillWidth = true;
                        percentWidth = Math.abs(percentWidth);
                    }
                    percentWidth = percentWidth <= 0
                                   || percentWidth > 100
                                     ? 1
                                     : percentWidth / 100;
                } catch (Exception e) {
                    percentWidth = 1;
                }
            } else if (aVal.startsWith("fontbase:") && len > 9) {
                fontBase = aVal.substring(9);
            } else if (aVal.startsWith("textcolor:") && len > 10) {
                try {
                    // Parsed as hex RGB, e.g. 'textcolor:FF0000' is red; an unparsable value keeps
                    // the previous color.
                    textColor = new Color(Integer.parseInt(aVal.substring(10),16));
                } catch (Exception e) {
                }
            } else if (aVal.startsWith("maxlength:") && len > 10) {
                try {
                    // An unparsable value keeps the previous limit.
                    maxLength = Integer.parseInt(aVal.substring(10));
                } catch (Exception e) {
                }
            } else if (aVal.startsWith("strtrunc:") && len > 9) {
                try {
                    truncate = (aVal.charAt(9) == '1');
                } catch (Exception e) {
                }
            }

        }
    }

    public void setParams(String namePrefix, String tagOptions, String dataKey) {
        this.namePrefix = namePrefix;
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
		// Returns null until some setData has run, so data must be set first.
		if (parts == null)
			return null;

        // Works on a copy, so inserted breaks and cut words never reach parts.
        layoutParts = parts.copy();
        Font prevFont = g.getFont();
        Color prevColor = g.getColor();
        Font font_normal = null,
        	 font_bold = null,
             font_italic = null,
             font_fixed = null,
             font_biFont = null;

        // Font lookup tries the four fonts under fontBase, then falls back to all four text.font.*
        // defaults; the fallback also applies when only fontBase.normal is missing.
        if (fontBase != null) {
            font_normal = (Font)hcd.getParam(fontBase + ".normal");
            font_bold   = (Font)hcd.getParam(fontBase + ".bold");
            font_italic = (Font)hcd.getParam(fontBase + ".italic");
            font_biFont = (Font)hcd.getParam(fontBase + ".bolditalic");
            if (font_normal == null)
                System.err.println("ERROR: unknown font: '"+fontBase+"'");
        }

        if (fontBase == null || font_normal == null) {
            font_normal = (Font)hcd.getParam("text.font.normal");
            font_bold   = (Font)hcd.getParam("text.font.bold");
            font_italic = (Font)hcd.getParam("text.font.italic");
            font_biFont = (Font)hcd.getParam("text.font.bolditalic");
    	}

        Color textClr;
        if (textColor != null)
            textClr = textColor;
        else
            textClr = (Color) hcd.getParam(namePrefix+"mo.description.text.color.normal");

        // The -1 value is TextAttribute's 'no underline', replacing an UNDERLINE_ON left in the
        // shared map by an earlier call.
        if (underline)
			attributes.put(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON);
        else
			attributes.put(TextAttribute.UNDERLINE,-1);

        Font aFont = null;
        // bold with italic wins; the boldItalic flag applies only when neither bold nor italic is
        // set.
        if (bold && italic)
            aFont = font_biFont.deriveFont(attributes);
        else if (bold)
            aFont = font_bold.deriveFont(attributes);
        else if (italic)
            aFont = font_italic.deriveFont(attributes);
        else if (boldItalic)
			aFont = font_biFont.deriveFont(attributes);
        else
            aFont = font_normal.deriveFont(attributes);

        // Measuring needs the display font set on g; the caller's font and color are restored at
        // the end.
        g.setFont(aFont);

        totalHeight     = 0;
        lineHeight      = g.getFontMetrics().getHeight();
        int ascent      = g.getFontMetrics().getAscent();
        int linePos     = 0; // where we are on the current line 
        actualWidth      = 0; // width of the longest line
        int newLinePos, // for stringWidth
            totCount    = 0; // running total of length of chars
        boolean prevWasText = false;
        Object line;
	FontMetrics met = g.getFontMetrics();
	int spWdth = met.stringWidth(" "),len,si,pwdth;
	String segText;
	String dotStr = "...";
	
	for (int ppos=0;ppos<layoutParts.size();ppos++) {
	    if (layoutParts.elementAt(ppos) instanceof String) {
		line = (String) layoutParts.elementAt(ppos);
		segText = (String) line;
		// The separating space counts only after text on the same line; right after a break or at
		// the start, spWdth is 0.
		spWdth = prevWasText ? met.stringWidth(" ") : 0;
		// If even the space does not fit, a break tag goes before the word and ppos steps back, so
		// the loop handles the break and then this same word on a fresh line.
		if (spWdth + linePos > maxWidth) {
		    // no room left on this line for the separating space
		    layoutParts.insertElementAt(new MarkupTag(3),ppos); // line break
		    prevWasText = false;
		    ppos--;
		} else {
		    pwdth = met.stringWidth(segText);
		    // The character count for maxLength includes one for the space that follows.
		    len = segText.length() + 1;
		    if (pwdth > maxWidth) {
			    // text has to be truncated or slurped to next line
			    si = 0;
			    pwdth = 0;
			    // Adds single-character widths until the sum reaches maxWidth; si ends one past
			    // the character that reached or crossed it.
			    while (si<len-1 && pwdth < maxWidth) {
				pwdth += met.stringWidth(segText.substring(si,si+1));
				si++;
			    }
			    if (truncate) {
				if (si<4)
				    si = 4;
				// With truncate, the first si-4 characters plus '...' replace the word, e.g. si 10
				// keeps 6 characters then '...'; raising si to 4 turns a very narrow fit into just
				// '...'.
				segText = segText.substring(0,si-4) + dotStr;
				layoutParts.setElementAt(segText,ppos);
				len = si-1 + 1;
			    } else {
				// Without truncate the word is split before the character that crossed the width,
				// e.g. 'abcdefgh' with si 6 gives 'abcde' here and 'fgh' as a new element handled
				// later.
				layoutParts.insertElementAt(segText.substring(si-1),ppos+1);
				segText = segText.substring(0,si-1);
				layoutParts.setElementAt(segText,ppos);
				len = si-1 + 1;
			    }
			    // If the piece pushes the count past maxLength, it is cut to the remaining
			    // characters, every later part is dropped and '...' appended; totCount is zeroed
			    // so that '...' is not refused in turn.
			    if (len + totCount > maxLength) {
				len = maxLength - totCount-1;
				if (len>0)
				    segText = segText.substring(0,len);
				layoutParts.setElementAt(segText,ppos);
				layoutParts.removeElementsAfter(ppos);
				layoutParts.addElement(dotStr);
				totCount = 0;
			    }
			    // Width is capped at maxWidth because even a shortened piece can still measure
			    // wider.
			    pwdth = met.stringWidth(segText);
			    if (pwdth > maxWidth)
				pwdth = maxWidth;
		    }
		    // Over the limit: this word and all later parts are replaced by '...', and stepping
		    // ppos back makes the loop measure that '...' next, with totCount reset.
		    if (len + totCount > maxLength) {
			    layoutParts.removeElementsAfter(ppos-1);
			    layoutParts.addElement("...");
			    ppos = ppos-1;
			    totCount = 0;
		    } else {
			newLinePos = spWdth + pwdth;
			// The word does not fit in what is left of the line: a break is inserted before it and
			// ppos steps back, and the finished line's width updates actualWidth.
			if (newLinePos + linePos > maxWidth) {
			    // insert line break
			    layoutParts.insertElementAt(new MarkupTag(3),ppos);
			    prevWasText = false;
			    actualWidth = Math.max(linePos,actualWidth);
			    ppos--;
			}
			else {
			    totCount += len;
			    linePos += newLinePos;
			    prevWasText = true;
			}
		    }
		}
	    } else {
		// line break
		actualWidth = Math.max(linePos,actualWidth);
		// Any non-string element counts as a line break: the ended line's width has been recorded,
		// the position resets and one line of height is added.
		linePos = 0;
		totalHeight += lineHeight;
	    }
	}

		// A last line with no trailing break still adds its height; fillWidth then widens
		// actualWidth up to maxWidth.
		if (linePos > 0) {
		    totalHeight += lineHeight;
            actualWidth     = Math.max(linePos,actualWidth);
            if (fillWidth && actualWidth < maxWidth)
		    actualWidth = maxWidth;
		}
		
		g.setFont(prevFont);
		g.setColor(prevColor);
		
		// The returned width is always maxWidth; the widest line's width stays in actualWidth for
		// getActualWidth.
		return new Dimension(maxWidth,totalHeight);
    }

    /**
     * Draw text to g at (x,y).
     */
    public void draw(Graphics g, HCDataInterface hcd, int x, int y) {
		// Draws nothing until prepare has built layoutParts.
		if (layoutParts == null)
			return;

		Font prevFont = g.getFont();
		Color prevColor = g.getColor();
		Font font_normal = null,
        	 font_bold = null,
             font_italic = null,
             font_fixed = null,
             font_biFont = null;

        // Fonts and underline are picked the same way as in prepare, so text is drawn with the
        // metrics it was laid out with.
        if (fontBase != null) {
            font_normal = (Font)hcd.getParam(fontBase + ".normal");
            font_bold   = (Font)hcd.getParam(fontBase + ".bold");
            font_italic = (Font)hcd.getParam(fontBase + ".italic");
            font_biFont = (Font)hcd.getParam(fontBase + ".bolditalic");
        }

        if (fontBase == null || font_normal == null) {
            font_normal = (Font)hcd.getParam("text.font.normal");
            font_bold   = (Font)hcd.getParam("text.font.bold");
            font_italic = (Font)hcd.getParam("text.font.italic");
            font_biFont = (Font)hcd.getParam("text.font.bolditalic");
    	}

        Color textClr;
        if (textColor != null)
            textClr = textColor;
        else
            textClr = (Color) hcd.getParam(namePrefix+"mo.description.text.color.normal");

        if (underline)
			attributes.put(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON);
        else
			attributes.put(TextAttribute.UNDERLINE,-1);

        Font aFont = null;
        if (bold && italic)
            aFont = font_biFont.deriveFont(attributes);
        else if (bold)
            aFont = font_bold.deriveFont(attributes);
        else if (italic)
            aFont = font_italic.deriveFont(attributes);
        else if (boldItalic)
			aFont = font_biFont.deriveFont(attributes);
        else
            aFont = font_normal.deriveFont(attributes);

        g.setFont(aFont);

        int xPos     = x,
            yPos     = y + g.getFontMetrics().getAscent();
        Object line;
	boolean prevWasText = false;
	String segText;
	// Only draw applies the text color: the textcolor option, else the namePrefix-keyed color from
	// hcd.
	g.setColor(textClr);
	FontMetrics met = g.getFontMetrics();

	for (int ppos=0;ppos<layoutParts.size();ppos++) {
	    line = layoutParts.elementAt(ppos);
	    if (line instanceof String) {
		segText = (String) line;
                // Matches prepare's spacing: one space between words on a line and none after a
                // break.
                if (prevWasText)
                    xPos += met.stringWidth(" ");
                g.drawString(segText,xPos,yPos);
                xPos += met.stringWidth(segText);
		prevWasText = true;
	    } else {
            // line break
			prevWasText = false;
			xPos = x;
			yPos += lineHeight;
	    }
	}
		
	g.setFont(prevFont);
        g.setColor(prevColor);
    }

    /**
     * Return newly calculated height.
     */
    public int getHeight() { return totalHeight; }

    /**
     * Return the actual width of the longest line.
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
    public double percentNeeded()    { return percentWidth; }

    /**
     * Get the fixed width, if there is one. Otherwise, return 0.
     */
    public int fixedWidth(HCDataInterface hcd) { return 0; }
}
