package sybedex;

import java.awt.Color;

/**
 * <p>A markup tag understood by the SimpleMarkupFormatter.
 * These are constants for identifying such tags
 * and include static methods for processing them.</p>
 */

class MarkupTag {
  public final static int BOLD = 0;
  public final static int ITALIC = 1;
  public final static int BOLD_ITALIC = 2;
  public final static int LINE_BREAK = 3;
  public final static int PARAGRAPH = 4;
  public final static int COLOR = 5;
  public final static int TAB = 6;
  public final static int STYLE_END = 7;

  /** The kind of tag this is */
  protected int kind;

  /** The color setting, if an appropriate tag */
  protected Color color;

  /** The # of tab stops, if this is an appropriate tag */
  protected int tabStops;

  protected MarkupTag(int kind) {
    this.kind = kind;
    color = null;
    tabStops = 0;
  }

  int getKind() {
    return kind;
  }

  public Color getColor() {
    return color;
  }

  public int getTabStops() {
    return tabStops;
  }

  /**
   * Converts a String to a tag
   * @param str the tag to convert to an object
   * @param fontStack the font stack to use when determining the effect
   of a tag
   * @return a MarkupTag or null if the input is not recognized as a tag
   */
  public static MarkupTag parse(String str, FontStack fontStack) {
    if (str.equalsIgnoreCase("</b>")) {
      if (fontStack.isEmpty())
        return null;
      if ((fontStack.peek() == BOLD)
          || ((fontStack.peek() == BOLD_ITALIC) && (fontStack.peekBelow(1) == ITALIC))) {
        fontStack.pop();
        return new MarkupTag(STYLE_END);
      } else
        return null;
    } else if (str.equalsIgnoreCase("</i>")) {
      if (fontStack.isEmpty())
        return null;
      if ((fontStack.peek() == ITALIC)
          || ((fontStack.peek() == BOLD_ITALIC) && (fontStack.peekBelow(1) == BOLD))) {
        fontStack.pop();
        return new MarkupTag(STYLE_END);
      } else
        return null;
    } else if (str.equalsIgnoreCase("<br>"))
      return new MarkupTag(LINE_BREAK);
    else if (str.equalsIgnoreCase("<b>")) {
      if (fontStack.isFull())
        return null;
      if (!fontStack.isEmpty()) {
        if (fontStack.peek() == ITALIC) {
          fontStack.push(BOLD_ITALIC);
          return new MarkupTag(BOLD_ITALIC);
        } else
          return null;
      } else {
        fontStack.push(BOLD);
        return new MarkupTag(BOLD);
      }
    } else if (str.equalsIgnoreCase("<i>")) {
      if (fontStack.isFull())
        return null;
      if (!fontStack.isEmpty()) {
        if (fontStack.peek() == BOLD) {
          fontStack.push(BOLD_ITALIC);
          return new MarkupTag(BOLD_ITALIC);
        } else
          return null;
      } else {
        fontStack.push(ITALIC);
        return new MarkupTag(ITALIC);
      }
    } else if (str.equalsIgnoreCase("<p>"))
      return new MarkupTag(PARAGRAPH);
    else if ((str.charAt(1) == 'c') || (str.charAt(1) == 'C')) {
      // COLOR; "<cAABBCC>"
      try {
        MarkupTag t = new MarkupTag(COLOR);
        t.color = new Color(Integer.parseInt(str.substring(2, str.length() - 1), 16));
        return t;
      } catch (Exception e) {
        return null; // bad color
      }
    } else if ((str.charAt(1) == 't') || (str.charAt(1) == 'T')) {
      // TAB; "<t2>"
      try {
        int tabs = Integer.parseInt(str.substring(2, str.length() - 1));
        if (tabs <= 0)
          return null;
        MarkupTag t = new MarkupTag(TAB);
        t.tabStops = tabs;
        return t;
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

}
