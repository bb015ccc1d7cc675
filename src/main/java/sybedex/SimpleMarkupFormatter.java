/*
 * Lays out and draws short text that mixes words with formatting tags, read either from fixed text
 * or from a node's data column. setData hands the raw text to DataParser and keeps the result in
 * parsed, a sequence of String words and MarkupTag objects. prepare works on a copy of that
 * sequence. It measures each word with the current font metrics, inserts line-break tags and
 * splits or shortens words so every line fits the width and the total stays within maxLength, and
 * records height and the widest line. draw then replays the prepared sequence. It needs prepare to
 * have run first, for workingData and lineHeight. Both methods restore the Graphics font and color
 * they started with.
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

/**
 * A TextFormatter that handles the simple markup tags that HTML supports.
 * Notably, the line break and paragraph tags
 * and the bold, italic, bold-italic, color and tab tags.
 */
public class SimpleMarkupFormatter implements TextFormatter {

  /**
   * The default string to use when no data is available.
   * If they don't want this, they can set the nodatamessage attribute.
   */
  protected final static String DEFAULT_NODATA_MESSAGE = "<b>No Data Available</b>";

  /** Results of parsing original String into markup stream */
  protected FastVector parsed;

  /** A working copy, processed and ready for drawing */
  protected FastVector workingData;

  /**
   * Prepended to the parameter key that supplies the default text color.
   */
  protected String prefix = "";

  /**
   * Measured with the bold font in prepare and reused by draw to step the baseline, so draw relies
   * on an earlier prepare.
   */
  protected int lineHeight; // height of one line
  /**
   * In pixels; parseOptions keeps it within 1..30 and falls back to 10 otherwise.
   */
  protected int tabWidth = 10; // width of a tab
  protected int justify = -1; // justify value (-1=left,0=center,1=right)

  /**
   * With fillWidth set and a non-empty last line, this is raised to the full available width.
   */
  protected int actualWidth = 0; // actual width of text after formatting
  /**
   * Each line break adds one line height and each paragraph adds two; an unfinished last line adds
   * one more at the end of prepare.
   */
  protected int height; // height of this component during drawing
  protected int margin;

  protected String dataColumn; // data column name

  // Some limits on amount of text formatted
  protected int maxLength = 250; // max # of non-tag characters
  /**
   * When one word is wider than the whole line, true shortens it with "..." and false wraps the
   * rest of the word onto following lines.
   */
  protected boolean truncateStrings = false;

  // What to use if a data element isn't available
  protected String noDataMessage = DEFAULT_NODATA_MESSAGE;

  // Percent width this formatter needs
  protected double percentWidth = 1.0;
  /**
   * Set by a negative percentwidth option, which also keeps its absolute value as the percentage.
   */
  protected boolean fillWidth = false;

  protected String fontBase; // prefix of font to use
  protected Color textColor; // color to use if other than default

  /**
   * <p>
   * Create a new formatter.
   * </p>
   */
  public SimpleMarkupFormatter() {
    percentWidth = 1.0;
    fillWidth = false;
  }

  /**
   * <p>
   * Create a new formatter using the given options and reading data from the
   * given column.
   * </p>
   * 
   * @param options
   *          semicolon separated formatting options
   * @param column
   *          name of the data column to read the text from
   */
  public SimpleMarkupFormatter(String options, String column) {
    percentWidth = 1.0;
    fillWidth = false;
    // The prefix is passed as null here; only options and column are supplied.
    setParams(null, options, column);
  }

  /**
   * The tag name is ignored by this formatter.
   */
  public void setTagName(String tagName) {
    // Do nothing
  }

  /**
   * Set the data to use when drawing this component.
   * 
   * @param data
   *          the data to use
   */
  public void setData(String data) {
    // Replaces any earlier text; workingData is only rebuilt by the next prepare.
    parsed = DataParser.parse(data);
  }

  /**
   * <p>
   * Set the text to be drawn based on node and data type information.
   * </p>
   * 
   * @param node
   *          the node whose data is shown
   * @param data
   *          the data set the node belongs to
   */
  public void setData(NodeInterface node, HCDataInterface data) {
    // With no column configured, text already given through setData(String) is kept, so a
    // formatter can show fixed text regardless of the node.
    if (((dataColumn == null) || ((dataColumn != null) && (dataColumn.length() == 0))) && (parsed != null)) {
      // Leave things as they are
    } else if ((dataColumn != null) && (node != null)) {
      Object obj = node.getData(dataColumn);
      // A value whose toString is null is treated like a missing value and shows the no-data
      // message.
      if ((obj != null) && ((obj instanceof String) || (obj.toString() != null))) {
        setData(obj.toString());
      } else {
        setData(noDataMessage);
      }
    } else {
      // Reached with a null node, or with no column and no text set yet.
      setData(noDataMessage);
    }
  }

  protected void parseOptions(String options) {
    if ((options == null) || (options.length() == 0))
      return;
    // Each token has the form name:value. The length checks need at least one character after the
    // colon, so empty values and unknown names are skipped.
    FastStringTokenizer st = new FastStringTokenizer(options, ";");
    int len;
    String token;
    while (st.hasMoreTokens()) {
      token = st.nextToken();
      len = token.length();
      if (token.startsWith("justify:") && (len > 8)) {
        // The offset 8 compares just after "justify:". Since only a prefix is matched,
        // "justify:centered" also selects center.
        if (token.startsWith("left", 8)) {
          justify = -1;
        } else if (token.startsWith("center", 8)) {
          justify = 0;
        } else if (token.startsWith("right", 8)) {
          justify = 1;
        }
      } else if (token.startsWith("tabwidth:") && (len > 9)) {
        try {
          tabWidth = Integer.parseInt(token.substring(9));
          // Out-of-range values such as 0 or 45 fall back to 10.
          tabWidth = ((tabWidth > 0) && (tabWidth <= 30)) ? tabWidth : 10;
        } catch (Exception e) {
          tabWidth = 10;
        }
      } else if (token.startsWith("nodatamessage:") && (len > 14)) {
        this.noDataMessage = token.substring(14);
      } else if (token.startsWith("percentwidth:") && (len > 13)) {
        try {
          // Given as a percentage: "percentwidth:50" gives 0.5. "percentwidth:-50" gives 0.5 with
          // fillWidth set. A value of 0 or one above 100 gives 1.0.
          percentWidth = (Double.valueOf(token.substring(13))).doubleValue();
          if (percentWidth < 0.0) {
            fillWidth = true;
            percentWidth = Math.abs(percentWidth);
          }
          percentWidth = (percentWidth <= 0.0 || percentWidth > 100.0) ? 1.0 : percentWidth / 100.0;
        } catch (Exception e) {
          percentWidth = 1.0;
        }
      } else if (token.startsWith("fontbase:") && (len > 9)) {
        this.fontBase = token.substring(9);
      } else if (token.startsWith("textcolor:") && (len > 10)) {
        try {
          // Hex RGB, for example "textcolor:FF0000" for red. An unparsable value keeps the
          // previous color.
          this.textColor = new Color(Integer.parseInt(token.substring(10), 16));
        } catch (Exception e) {
        }
      } else if (token.startsWith("maxlength:") && (len > 10)) {
        try {
          // Counts characters of laid-out words, not tags. A bad number keeps the previous limit.
          this.maxLength = Integer.parseInt(token.substring(10));
        } catch (Exception e) {
        }
      } else if (token.startsWith("strtrunc:") && (len > 9)) {
        try {
          // Only "strtrunc:1" turns truncation on; any other character turns it off.
          this.truncateStrings = (token.charAt(9) == '1');
        } catch (Exception e) {
        }
      }
    }
  }

  public void setParams(String prefix, String options, String dataColumn) {
    this.prefix = prefix;
    parseOptions(options);
    this.dataColumn = dataColumn;
  }

  public Dimension prepare(Graphics g, HCDataInterface data, int maxWidth, NodeInterface node) {
    // Loads the node's text first, so the layout below uses the current node.
    setData(node, data);
    return prepare(g, data, maxWidth);
  }

  public Dimension prepare(Graphics g, HCDataInterface data, int maxWidth) {
    // Returns null while no text has been set.
    if (parsed == null)
      return null;
    workingData = parsed.copy();
    Font savedFont = g.getFont();
    Color savedColor = g.getColor();
    Font fnt = null, fntB = null, fntI = null, fntBI = null;
    // Fonts are looked up as fontBase plus ".normal", ".bold", ".italic" and ".bolditalic".
    if (fontBase != null) {
      fnt = (Font) data.getParam(fontBase + ".normal");
      fntB = (Font) data.getParam(fontBase + ".bold");
      fntI = (Font) data.getParam(fontBase + ".italic");
      fntBI = (Font) data.getParam(fontBase + ".bolditalic");
      if (fnt == null)
        System.err.println("ERROR: unknown font: '" + fontBase + "'");
    }
    // If the normal font is missing, the whole set falls back to the text.font.* parameters, so
    // partial fontBase sets are not mixed in.
    if ((fontBase == null) || (fnt == null)) {
      fnt = (Font) data.getParam("text.font.normal");
      fntB = (Font) data.getParam("text.font.bold");
      fntI = (Font) data.getParam("text.font.italic");
      fntBI = (Font) data.getParam("text.font.bolditalic");
    }
    Color theColor = (textColor != null) ? textColor
        : (Color) data.getParam(prefix + "mo.description.text.color.normal");
    int maxW = maxWidth;
    String textStr;
    int i, lineW, strW, tabW, numTabs;
    boolean justWroteText, newFontNeeded = true;

    MarkupTag tag;
    Object workingObj;
    // Line height is taken from the bold font, so every line is spaced for bold text.
    g.setFont(fntB);
    height = 0;
    lineHeight = g.getFontMetrics().getHeight();
    int ascent = g.getFontMetrics().getAscent();
    justWroteText = false;
    lineW = 0;
    // Mirrors the font nesting of the parsed tags so a STYLE_END can restore the enclosing font.
    FontStack fontStack = new FontStack(3);
    actualWidth = 0;
    int spaceW = 0;
    int strLen;
    g.setFont(fnt);
    FontMetrics fm = null;
    // Running character count. Each word adds its length plus one for the separating space, and
    // the total is checked against maxLength.
    int currDepth = 0;
    for (i = 0; i < workingData.size(); ++i) {
      // Metrics are refreshed only after a tag changed the font.
      if (newFontNeeded) {
        fm = g.getFontMetrics();
        spaceW = fm.stringWidth(" ");
        newFontNeeded = false;
      }
      workingObj = workingData.elementAt(i);
      if (workingObj instanceof String) {
        textStr = (String) workingObj;
        strW = justWroteText ? spaceW : 0;
        // If even the separating space would overflow, a break is inserted before the word.
        // Stepping i back makes the loop handle that break first and then retry the word on an
        // empty line.
        if (strW + lineW > maxW) {
          workingData.insertElementAt(new MarkupTag(MarkupTag.LINE_BREAK), i);
          justWroteText = false;
          --i;
        } else {
          strW = fm.stringWidth(textStr);
          strLen = textStr.length() + 1;
          // The word alone is wider than the whole line.
          if (strW > maxW) {
            // One long string - must truncate or split
            int j = 0;
            strW = 0;
            // Adds character widths until the limit is reached, leaving j one past the character
            // that crossed it. At 6 px per character and maxW 20, the sum goes 6, 12, 18, 24 and
            // stops with j=4, so j-1=3 characters (18 px) fit.
            while ((strW < maxW) && (j < (strLen - 1)))
              strW += fm.stringWidth(textStr.substring(j++, j));
            String subs;
            if (truncateStrings) {
              // j is raised to at least 4 so the substring end is not negative; at j=4 only "..."
              // remains.
              if (j < 4)
                j = 4;
              subs = textStr.substring(0, j - 4) + "...";
              workingData.setElementAt(subs, i);
              strLen = j - 1 + 1;
            } else {
              // The remainder becomes its own word right after this one and is measured on the
              // next pass, which may split it again.
              workingData.insertElementAt(textStr.substring(j - 1), i + 1);
              subs = textStr.substring(0, j - 1);
              workingData.setElementAt(subs, i);
              strLen = j - 1 + 1;
            }
            // If this piece exceeds the character budget, it is cut to what remains and everything
            // after it is replaced by "...". For example, maxLength 250 and currDepth 240 leave 9
            // characters. currDepth is reset so the added "..." passes the check later.
            if ((strLen + currDepth) > maxLength) {
              strLen = Math.max(0, maxLength - currDepth - 1);
              subs = subs.substring(0, strLen);
              workingData.setElementAt(subs, i);
              workingData.removeElementsAfter(i);
              workingData.addElement("...");
              currDepth = 0;
            }
            strW = fm.stringWidth(subs);
            // Per-character sums can differ from the whole-string width, so the width is clamped
            // to the line.
            if (strW > maxW)
              strW = maxW;
          }
          // The budget is exhausted: later content is replaced by "...". Stepping i back
          // re-examines index i, and currDepth is reset so the marker fits.
          if ((strLen + currDepth) > maxLength) {
            workingData.removeElementsAfter(i - 1);
            workingData.addElement("...");
            --i;
            currDepth = 0;
          } else {
            // Here tabW holds the word width plus its preceding space.
            tabW = strW + (justWroteText ? spaceW : 0);
            if (lineW + tabW > maxW) {
              // Word fits but on next line
              workingData.insertElementAt(new MarkupTag(MarkupTag.LINE_BREAK), i);
              justWroteText = false;
              // Records the finished line's width before the break is inserted and retried.
              actualWidth = Math.max(lineW, actualWidth);
              --i;
            } else {
              // String fits on line
              currDepth += strLen;
              lineW += tabW;
              justWroteText = true;
            }
          }
        }
      } else // Format as an HTML tag
      {
        tag = (MarkupTag) workingObj;
        switch (tag.getKind()) {
        case MarkupTag.BOLD:
          fontStack.push(MarkupTag.BOLD);
          g.setFont(fntB);
          newFontNeeded = true;
          break;
        case MarkupTag.ITALIC:
          fontStack.push(MarkupTag.ITALIC);
          g.setFont(fntI);
          newFontNeeded = true;
          break;
        case MarkupTag.BOLD_ITALIC:
          fontStack.push(MarkupTag.BOLD_ITALIC);
          g.setFont(fntBI);
          newFontNeeded = true;
          break;
        case MarkupTag.COLOR:
          g.setColor(tag.getColor());
          break;
        case MarkupTag.STYLE_END:
          // Pops the closed style. The new top decides the font; when that top is bold-italic, no
          // font is set here.
          fontStack.pop();
          if (fontStack.isEmpty())
            g.setFont(fnt);
          else {
            if (fontStack.peek() == MarkupTag.BOLD)
              g.setFont(fntB);
            else if (fontStack.peek() == MarkupTag.ITALIC)
              g.setFont(fntI);
            // Must be bold italic, which already set
          }
          newFontNeeded = true;
          break;
        case MarkupTag.LINE_BREAK:
          justWroteText = false;
          // A break closes the current line, so its width counts toward actualWidth.
          actualWidth = Math.max(lineW, actualWidth);
          lineW = 0;
          height += lineHeight;
          break;
        case MarkupTag.PARAGRAPH:
          justWroteText = false;
          actualWidth = Math.max(lineW, actualWidth);
          lineW = 0;
          // A paragraph advances two line heights.
          height += lineHeight * 2;
          break;
        case MarkupTag.TAB:
          numTabs = tag.getTabStops();
          // Example: tabWidth 10, lineW 23 and 2 stops give 23 % 10 + 10 * 1 = 13, moving lineW to
          // 36.
          tabW = lineW % tabWidth + tabWidth * (numTabs - 1);
          // A tab that would overflow gets a break before it and is retried on the new line, where
          // lineW is 0 and the width becomes tabWidth * (stops - 1).
          if (tabW + lineW > maxW) {
            justWroteText = false;
            workingData.insertElementAt(new MarkupTag(MarkupTag.LINE_BREAK), i);
            --i;
          } else {
            lineW += tabW;
            justWroteText = false;
          }
          break;
        }
      }
    }
    // Counts the last line when no break followed it.
    if (lineW > 0) {
      height += lineHeight;
      actualWidth = Math.max(lineW, actualWidth);

      if (fillWidth && (actualWidth < maxW)) {
        actualWidth = maxW;
      }
    }

    g.setFont(savedFont);
    g.setColor(savedColor);
    // The width reported is always maxWidth. The measured width is available through
    // getActualWidth.
    return new Dimension(maxW, height);
  }

  public void draw(Graphics g, HCDataInterface data, int x, int y) {
    // Nothing is drawn until prepare has built workingData.
    if (workingData == null)
      return;
    Font savedFont = g.getFont();
    Color savedColor = g.getColor();
    Font fnt = null, fntB = null, fntI = null, fntBI = null;
    if (fontBase != null) {
      fnt = (Font) data.getParam(fontBase + ".normal");
      fntB = (Font) data.getParam(fontBase + ".bold");
      fntI = (Font) data.getParam(fontBase + ".italic");
      fntBI = (Font) data.getParam(fontBase + ".bolditalic");
    }
    if ((fontBase == null) || (fnt == null)) {
      fnt = (Font) data.getParam("text.font.normal");
      fntB = (Font) data.getParam("text.font.bold");
      fntI = (Font) data.getParam("text.font.italic");
      fntBI = (Font) data.getParam("text.font.bolditalic");
    }
    Color theColor = (textColor != null) ? textColor
        : (Color) data.getParam(prefix + "mo.description.text.color.normal");
    Object workingObj;
    MarkupTag tag;
    String textStr;
    int i, startX = x, lineX = x, strW, tabW, numTabs;
    int baseY = y;
    boolean justWroteText;
    g.setFont(fntB);
    // The baseline is offset by the bold ascent, matching the bold-based line height from prepare.
    int ascent = g.getFontMetrics().getAscent();
    baseY += ascent;
    justWroteText = false;
    FontStack fontStack = new FontStack(3);
    g.setFont(fnt);
    // Color tags change the color for all text that follows, with no tag to restore it.
    g.setColor(theColor);
    FontMetrics fm = g.getFontMetrics();
    for (i = 0; i < workingData.size(); ++i) {
      workingObj = workingData.elementAt(i);
      if (workingObj instanceof String) {
        textStr = (String) workingObj;
        // Adds the same single space between consecutive words that prepare counted.
        if (justWroteText)
          lineX += fm.stringWidth(" ");
        g.drawString(textStr, lineX, baseY);
        lineX += fm.stringWidth(textStr);
        justWroteText = true;
      } else // Format as an HTML tag
      {
        tag = (MarkupTag) workingObj;
        switch (tag.getKind()) {
        case MarkupTag.BOLD:
          fontStack.push(MarkupTag.BOLD);
          g.setFont(fntB);
          fm = g.getFontMetrics();
          break;
        case MarkupTag.ITALIC:
          fontStack.push(MarkupTag.ITALIC);
          g.setFont(fntI);
          fm = g.getFontMetrics();
          break;
        case MarkupTag.BOLD_ITALIC:
          fontStack.push(MarkupTag.BOLD_ITALIC);
          g.setFont(fntBI);
          fm = g.getFontMetrics();
          break;
        case MarkupTag.COLOR:
          g.setColor(tag.getColor());
          break;
        case MarkupTag.STYLE_END:
          fontStack.pop();
          if (fontStack.isEmpty())
            g.setFont(fnt);
          else {
            if (fontStack.peek() == MarkupTag.BOLD)
              g.setFont(fntB);
            else if (fontStack.peek() == MarkupTag.ITALIC)
              g.setFont(fntI);
            // Must be bold italic, which already set
          }
          fm = g.getFontMetrics();
          break;
        case MarkupTag.LINE_BREAK:
          justWroteText = false;
          // Uses the lineHeight stored by the last prepare.
          baseY += lineHeight;
          lineX = startX;
          break;
        case MarkupTag.PARAGRAPH:
          justWroteText = false;
          baseY += lineHeight * 2;
          lineX = startX;
          break;
        case MarkupTag.TAB:
          numTabs = tag.getTabStops();
          // Same tab formula as prepare, measured from startX. No overflow check is made because
          // prepare already placed the breaks.
          tabW = (lineX - startX) % tabWidth + tabWidth * (numTabs - 1);
          lineX += tabW;
          justWroteText = false;
          break;
        }
      }
    }
    g.setFont(savedFont);
    g.setColor(savedColor);
  }

  public int getHeight() {
    return height;
  }

  public int getActualWidth() {
    return actualWidth;
  }

  public int getJustify() {
    return justify;
  }

  /**
   * A fraction in (0, 1], derived from the percentwidth option.
   */
  public double percentNeeded() {
    return percentWidth;
  }

  public int fixedWidth(HCDataInterface data) {
    return -1;
  }
}
