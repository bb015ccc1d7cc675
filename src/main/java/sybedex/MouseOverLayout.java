package sybedex;

import fenrevel.FastHashtable;
import fenrevel.FastStringTokenizer;
import fenrevel.FastVector;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.Statics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * This class provides a general layout and drawing mechanism for
 * mouseover window. A <code>String</code> serves as a template, and
 * contains special tags to help position and format a series of
 * <code>TextFormatter</code> objects. The following special tags are
 * currently supported:
 *	<br>&lt;wN&gt; puts N (1--99) units of white space; each unit is
 *			the "whitespace" setting in pixels.
 *	<br>&lt;BR&gt; line break
 *	<br>&lt;identifier|params|dataIndex|value&gt; identifier specifies the formatter
 *            used, and so far can be "ptext", "mtext", "float", "floatadv", "rating",
 *            "image", "age", or "date" (case-insensitive). A name following a dot
 *            in the identifier is passed to the formatter as its tag name. params
 *            specifies the number of fonts and the way they should be used by the
 *            formatter. The format for params depends on the formatter. dataIndex
 *            is a key that is used to look up the data. value is a string, and is
 *            useful for plain text format or image format. If a dynamic value is
 *            desired, value should be replaced by "NODATA".
 *	<br>&lt;#IF|identifier|testValue&gt; Start a conditional block. If the condition
 *            holds, the elements in the subsequent block are formatted and laid out
 *            as if they are part of the main layout. Otherwise the block is skipped.
 *	<br>&lt;#ELSE&gt; Used with an IF directive above, "ELSE" can be used to 
 *            specify an alternative block if the condition doesn't hold.
 *	<br>&lt;#ENDIF&gt; Ends a conditional block.
 *	<br>
 *
 */

public class MouseOverLayout {

  protected static final int DEFAULT_SIZE = 5;
  protected static FastHashtable formatters = null;
  protected String prefix = "";

  // The formatter/tags list
  protected FastVector elements;

  // global layout settings
  protected int lineHeight;
  protected int width;
  protected int maxHeight;
  protected int height;
  protected int marginX = 3;
  protected int marginY = 3;
  protected int arcWidth = 5;
  protected int arcHeight = 5;
  protected int whitespace = 5;

  /**
   * Holds only the shared LayoutCondition.KIND_*_OBJ instances, compared by identity. The top
   * entry decides whether the current element is laid out: IF means active, ELSE means skipped
   * until an ELSE, and ENDIF means skipped to the end of the block.
   */
  protected FastVector conditionStack = new FastVector(20, 20);

  // data
  protected NodeInterface node;

  public MouseOverLayout() {}

  /**
   * If a layout is given, it is parsed and <code>setElements()</code>
   * is called with the result.
   */
  public MouseOverLayout(String prefix, String layout, HCDataInterface hcdi) {
    if (prefix != null)
      this.prefix = prefix;
    if (layout != null)
      setElements(parseLayout(prefix, layout, hcdi));
  }

  /**
   * Distribute the specified node object to all formatters.
   */
  public void distributeData(NodeInterface ni, HCDataInterface hcdi) {
    if (elements == null)
      return;
    for (int i=0; i<elements.size(); i++) {
      Object obj = elements.elementAt(i);
      if (obj instanceof TextFormatter)
	((TextFormatter)obj).setData(ni, hcdi);
    }
  }

  /**
   * This method sets the <code>elements</code> vector and resets the
   * measure results.
   */
  public void setElements(FastVector elements) {
    // Clears the measured size, so paint() must follow a new measure().
    this.elements = elements;
    height = 0;
    maxHeight = 0;
    width = 0;
    lineHeight = 0;
  }

  /**
   * This method takes a string and breaks it up into key-value pairs,
   * e.g. arcwidth:5. The tokens are separated by semicolon.
   */
  protected void parseSettings(String settings) {
    if (settings == null || settings.length() == 0)
      return;

    FastStringTokenizer st = new FastStringTokenizer(settings, ";");

    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      int len = token.length();
      // The length check skips a key with no value and keeps the current setting. Keys must be
      // lowercase to match.
      if (token.startsWith("arcwidth:") && len > 9) {
	try {
	  arcWidth = Integer.parseInt(token.substring(9));
	}
	catch (Exception e) {
	  arcWidth = 5;
	}
	// Values outside 0..20 fall back to 5.
	arcWidth = ((arcWidth >= 0) && (arcWidth <= 20)) ? arcWidth : 5;
      }
      else if (token.startsWith("archeight:") && len > 10) {
	try {
	  arcHeight = Integer.parseInt(token.substring(10));
	}
	catch (Exception e) {
	  arcHeight = 5;
	}
	arcHeight = ((arcHeight >= 0) && (arcHeight <= 20)) ? arcHeight : 5;
      }
      else if (token.startsWith("marginx:") && len > 8) {
	try {
	  marginX = Integer.parseInt(token.substring(8));
	}
	catch (Exception e) {
	  marginX = 3;
	}
	marginX = ((marginX >= 0) && (marginX <= 20)) ? marginX : 5;
      }
      else if (token.startsWith("marginy:") && len > 8) {
	try {
	  marginY = Integer.parseInt(token.substring(8));
	}
	catch (Exception e) {
	  marginY = 3;
	}
	marginY = ((marginY >= 0) && (marginY <= 20)) ? marginY : 5;
      }
      else if (token.startsWith("whitespace:") && len > 11) {
	try {
	  whitespace = Integer.parseInt(token.substring(11));
	}
	catch (Exception e) {
	  whitespace = 5;
	}
	// whitespace is limited to 1..10 pixels per unit.
	whitespace = ((whitespace >= 1) && (whitespace <= 10)) ? whitespace : 5;
      }
    }
  }

  /**
   * This method updates the global settings
   * according to the options contained in a given string
   */
  public void setOptions(String options) {
    parseSettings(options);
  }

  /**
   * Returns the total fixed width, (including space) starting at
   * supplied index
   */
  protected int measureFixedFrom(int start, HCDataInterface hcdi) {
    Object obj;
    int fixedWidth = 0;
    for (int index=start; index < elements.size(); index++ ) {
      obj = elements.elementAt(index);
      if (obj instanceof TextFormatter) {
	TextFormatter formatter = (TextFormatter)obj;
	if (formatter.percentNeeded() == 0) {
	  // then its a fixed width object
	  fixedWidth += ((TextFormatter)obj).fixedWidth(hcdi);
	}
      }
      else if (obj instanceof LayoutSpacer) {
	LayoutSpacer spacer = (LayoutSpacer)obj;
	if (spacer.isSpace()) {
	  fixedWidth += (whitespace * spacer.getCount());
	}
	else {
	  // we found a break, start on next line
	  return fixedWidth;
	}
      }
    }

    return fixedWidth;
  }

  /**
   * This method is the <code>measure()</code> method with an additional
   * node object. It first calls <code>distributeData()</code>, then
   * calls measure.
   */
  public Dimension measureWithNode(Graphics g, HCDataInterface hcdi,
				   int width, int maxHeight, NodeInterface node) {
    distributeData(node, hcdi);
    // Kept so that IF tests in updateConditions() are evaluated against this node. Calling
    // measure() directly reuses the previous node.
    this.node = node;
    return measure(g, hcdi, width, maxHeight);
  }

  /**
   * This method updates the conditionStack (and flags), based on the
   * input condition information.
   */
  private void updateConditions(LayoutCondition c, HCDataInterface hcdi) {
    // kind: 1 = IF, 2 = ELSE, 3 = ENDIF
    if (c.kind==1) {
      // Inside an active block, a true test pushes IF (lay out) and a false one pushes ELSE (skip,
      // but a later ELSE may turn it on). Inside a skipped block, ENDIF is pushed so neither
      // branch of the nested block is laid out.
      if (conditionStack.lastElement() == LayoutCondition.KIND_IF_OBJ) {
	conditionStack.addElement(c.matches(node, hcdi) ?
				  LayoutCondition.KIND_IF_OBJ : LayoutCondition.KIND_ELSE_OBJ);
      }
      else {
	conditionStack.addElement(LayoutCondition.KIND_ENDIF_OBJ);
      }
    }
    else if (c.kind==2) {
      // ELSE swaps an active block to skipped and a waiting block to active. An ENDIF entry is
      // left unchanged, so both branches inside a skipped outer block stay hidden.
      if (conditionStack.lastElement() == LayoutCondition.KIND_IF_OBJ) {
	conditionStack.setElementAt(LayoutCondition.KIND_ENDIF_OBJ,
				    conditionStack.size()-1);
      }
      else if (conditionStack.lastElement() == LayoutCondition.KIND_ELSE_OBJ) {
	conditionStack.setElementAt(LayoutCondition.KIND_IF_OBJ,
				    conditionStack.size()-1);
      }
    }
    else if (c.kind==3) {
      // The bottom entry is never popped, so a stray ENDIF cannot empty the stack.
      if ( ( conditionStack.lastElement() == LayoutCondition.KIND_ELSE_OBJ ||
	     conditionStack.lastElement() == LayoutCondition.KIND_ENDIF_OBJ ) &&
	   conditionStack.size() > 1 ) {
	conditionStack.pop();
      }
    }
  }

  /**
   * This method measures the total height required of the window in
   * which the object resides.  Calling this method also determines
   * ideal widths for formatter objects.
   */
  public Dimension measure(Graphics g, HCDataInterface hcdi, int width,
			   int maxHeight) {
    if (elements == null)
      return null;
    Font fMain = g.getFont();
    Font fBold = (Font)hcdi.getParam("text.font.bold");

    Image imgLeft = (Image)hcdi.getParam(prefix + "mo.image.left");
    Image imgRight = (Image)hcdi.getParam(prefix + "mo.image.right");
    int imgLeftWidth = (imgLeft != null) ? imgLeft.getWidth(null) : 0;
    int imgRightWidth = (imgRight != null) ? imgRight.getWidth(null) : 0;

    // lineHeight comes from the bold font and is the minimum height of every line. The caller's
    // font is restored before returning.
    g.setFont(fBold);
    lineHeight = g.getFontMetrics().getHeight();
    this.width = width;
    this.maxHeight = maxHeight;
    height = marginY;
    int offsetX = 0;
    int lineMaxHeight = lineHeight;
    int fixedWidth = 0;
    boolean firstObj = true;

    Object obj;
    conditionStack.removeAllElements();
    // The seed entry makes the top level active. measure() and paint() both rebuild the stack so
    // that they walk the same branches.
    conditionStack.addElement( LayoutCondition.KIND_IF_OBJ );

    int i=0;
    while (i < elements.size()) {
      obj = elements.elementAt(i);
      if (firstObj) {
	// Runs once at the start of each line, because a break sets firstObj again. The sum covers
	// only that line's fixed-width formatters and spaces.
	fixedWidth = measureFixedFrom(i, hcdi);
	firstObj = false;
      }
      if (obj instanceof TextFormatter) {
	if (conditionStack.lastElement() == LayoutCondition.KIND_IF_OBJ) {
	  TextFormatter formatter = (TextFormatter)obj;
	  // Width left for variable-width formatters on this line. For example, width 200, marginX 3,
	  // images 10 and 10, and 50 fixed pixels give 200-6-20-50 = 124.
	  int w = width - marginX*2 - imgLeftWidth - imgRightWidth - fixedWidth;
	  if (formatter.percentNeeded() > 0) {
	    w *= formatter.percentNeeded();
	  }

	  Dimension dim = formatter.prepare(g, hcdi, w);
	  if (dim != null) {
	    offsetX += dim.width;
	    lineMaxHeight = Math.max(lineMaxHeight, dim.height);
	  }
	}
      }
      else if (obj instanceof LayoutSpacer) {
	if (conditionStack.lastElement() == LayoutCondition.KIND_IF_OBJ) {
	  LayoutSpacer spacer = (LayoutSpacer)obj;
	  if (spacer.isBreak()) {
	    height += lineMaxHeight;
	    lineMaxHeight = lineHeight;
	    offsetX = 0;
	    firstObj = true;
	  }
	  else {
	    offsetX += (whitespace * spacer.getCount());
	  }
	}
      }
      else if (obj instanceof LayoutCondition) {
	updateConditions(((LayoutCondition)obj), hcdi);
      }

      i++;
    }

    // The last line counts only if something advanced offsetX, so a trailing BR adds no empty
    // line. For example, two 15-pixel lines split by one BR with marginY 3 give 3+15+15+3 = 36.
    if (offsetX != 0) {
      height += lineMaxHeight;
    }
    height += marginY;

    g.setFont(fMain);
    return new Dimension(width, height);
  }

  /**
   * This method draws the object at the specified location.  Before
   * <code>paint()</code> can be called, <code>measure()</code> is
   * called first so that the window's size can be resolved.
   */
  public void paint(Graphics g, HCDataInterface hcdi, int x, int y) {
    if (elements == null)
      return;

    // Draws from width, height and lineHeight as last set by measure(). The caller's color is
    // restored at the end.
    Color gColor = g.getColor();
    Color colBack = (Color)hcdi.getParam(prefix + "mo.color.background");
    Color colEdge = (Color)hcdi.getParam(prefix + "mo.color.windowedge");
    Image imgLeft = (Image)hcdi.getParam(prefix + "mo.image.left");
    Image imgRight = (Image)hcdi.getParam(prefix + "mo.image.right");
    int imgLeftWidth = (imgLeft != null) ? imgLeft.getWidth(null) : 0;
    int imgRightWidth = (imgRight != null) ? imgRight.getWidth(null) : 0;

    if (imgLeft == null && imgRight == null) {
      // no images, draw rounded rect.
      g.setColor(colBack);
      g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
      g.setColor(colEdge);
      // drawRoundRect covers width+1 by height+1 pixels, so the -1 keeps the outline inside the
      // measured box.
      g.drawRoundRect(x, y, width-1, height-1, arcWidth, arcHeight);
    }
    else {
      // draw normal rect w/lines.
      g.setColor(colBack);
      // Starting one row down and filling height-2 rows leaves the top and bottom rows for the
      // edge lines.
      g.fillRect(x+imgLeftWidth, y+1,
		 width-imgLeftWidth-imgRightWidth, height-2);
      g.setColor(colEdge);
      // top, bottom lines
      g.drawLine( x+imgLeftWidth, y, x+width-imgRightWidth-1, y);
      g.drawLine( x+imgLeftWidth, y+height-1,
		  x+width-imgRightWidth-1, y+height-1);
      // left image or line
      if (imgLeft != null)
	g.drawImage( imgLeft, x, y, imgLeft.getWidth(null), height, null);
      else
	g.drawLine( x, y, x, y+height-1);
      // right image or line
      if (imgRight != null)
	g.drawImage( imgRight, x+width-imgRightWidth, y, imgRight.getWidth(null),
		     height, null);
      else
	g.drawLine( x+width-1, y, x+width-1, y+height-1);	
    }

    // draw the text
    int startX = x + marginX;
    int curX = startX;
    int curY = y + marginY;
    int maxLineY = lineHeight;
    Object obj;

    conditionStack.removeAllElements();
    conditionStack.addElement( LayoutCondition.KIND_IF_OBJ );

    int i=0;
    while (i < elements.size()) {
      obj = elements.elementAt(i);
      if (obj instanceof TextFormatter) {
	if (conditionStack.lastElement() == LayoutCondition.KIND_IF_OBJ) {

	  TextFormatter formatter = (TextFormatter)obj;
	  int numPixels = formatter.getActualWidth();
	  
	  // justification: -1 = left, 0 = center, otherwise right
	  int justification = formatter.getJustify();
	  // Only left-justified formatters advance curX, and only they are shifted past the left
	  // image.
	  if (justification == -1) {
	    formatter.draw(g, hcdi, curX + imgLeftWidth, curY);
	    curX += numPixels;
	  }
	  else if (justification == 0) {
	    // Centered text ignores curX and the image widths and is centered on the whole window
	    // width.
	    formatter.draw(g, hcdi, startX + width/2 - numPixels/2, curY);
	  }
	  else { // right
	    // With x 0, width 200, marginX 3, 40 pixels of text and a 10-pixel right image, the text
	    // starts at 3+200-6-40-10 = 147.
	    formatter.draw(g, hcdi, startX + width - 2*marginX - numPixels - imgRightWidth, curY);
	  }
	  maxLineY = Math.max(maxLineY, formatter.getHeight());
	}
      }
      else if (obj instanceof LayoutSpacer) {
	if (conditionStack.lastElement() == LayoutCondition.KIND_IF_OBJ) {
	  LayoutSpacer spacer = (LayoutSpacer)obj;
	  if (spacer.isBreak()) {
	    curY += maxLineY;
	    maxLineY = lineHeight;
	    curX = startX;
	  }
	  else {
	    // its whitespace:
	    curX += (whitespace * spacer.getCount());
	  }
	}
      }
      else if (obj instanceof LayoutCondition) {
	updateConditions( ((LayoutCondition)obj), hcdi );
      }

      i++;
    }

    g.setColor(gColor);
  }

  /**
   * Find the class corresponding to the tag name and store it in the given hashtable.
   */
  private static void registerFormatter(String tag, String className,
					FastHashtable h)
  {
    try {
      // A class that cannot be loaded is left out, so its tag is later reported as unknown.
      Class clsFormatter = Class.forName(className);
      h.put(tag, clsFormatter);
    } catch (Exception e) {
      System.err.println("Mouse Over Window tag, " + tag + ", is not supported " +
			 "because it has no corresponding class.");
    }
  }

  /**
   * This method initializes the possible MouseOverLayout tags and returns
   * their hash, which maps tag names to classes that provide these formatters.
   */
  public static FastHashtable getFormatters() {
    // Built once on first use and shared by all layouts.
    if (formatters == null) {
      formatters = new FastHashtable();

      registerFormatter("ptext", "sybedex.PlainTextFormatter", formatters);
      registerFormatter("mtext", "sybedex.SimpleMarkupFormatter", formatters);
      registerFormatter("float", "sybedex.FloatFormatter", formatters);
      registerFormatter("floatadv", "sybedex.FloatFormatterAdvanced", formatters);
      registerFormatter("rating", "sybedex.RatingFormatter", formatters);
      registerFormatter("image", "sybedex.ImageFormatter", formatters);
      registerFormatter("age", "sybedex.AgeFormatter", formatters);
      registerFormatter("date", "sybedex.DateFormatter", formatters);
    }
    return formatters;
  }

  /**
   * This function is used to parse layout parameter and construct a <code>FastVector</code>
   * consisting of <code>TextFormatter</code> objects, <code>LayoutSpacer</code> objects and
   * <code>LayoutCondition</code> objects.
   *
   * A name following a dot in a tag identifier is passed to the formatter
   * as its tag name. Returns null if the layout contains no tags.
   */
  public static FastVector parseLayout(String prefix, String layout, HCDataInterface hcdi) {

    final char BREAK_CHARACTER = '<';
    final char ENDOFBREAK_CHARACTER = '>';

    int start = 0;

    FastVector toRet = new FastVector();
    int layoutLen = layout.length(), numBegBrkFound=layout.indexOf(BREAK_CHARACTER);
    int endBrkIndex;

    // line break
    final LayoutSpacer breakSpacer = LayoutSpacer.createBreak();

    // Returns null only when there is no '<' at all. Every later error returns the elements parsed
    // so far and drops the rest of the layout.
    if (numBegBrkFound == -1) // no breaks
      return null;

    while ((numBegBrkFound != -1) && (start < layoutLen) ) {

      int index = start;
      // The '>' is searched from the current '<', so the tag text cannot contain '>'.
      endBrkIndex = layout.indexOf(ENDOFBREAK_CHARACTER, numBegBrkFound);

      if (endBrkIndex == -1) {
	// error! unbalanced < and >
	return toRet; 
      }

      String mark = layout.substring(numBegBrkFound, endBrkIndex+1); // grab the tag

      // There are four basic types of markup: <BR> tags, white space,
      // conditional directives and formatter tags.

      // line break..
      if (mark.equalsIgnoreCase("<BR>")) {
	// continue on
	toRet.addElement(breakSpacer);
      }

      // whitespace
      else if (mark.charAt(1)=='w' || mark.charAt(1)=='W') {
	// Any tag whose name starts with w or W is read as whitespace. Counts of 0 or 100 and above
	// are dropped silently, while a non-number stops parsing.
	try {
	  int numWhitespace = Integer.parseInt(mark.substring(2, mark.length()-1));
	  if (0 < numWhitespace && numWhitespace < 100) {
	    LayoutSpacer space = LayoutSpacer.createSpace(numWhitespace);
	    toRet.addElement(space);
	  }
	}
	catch (Exception ex) {
	  // not a number
	  System.err.println("MouseOverLayout: Invalid white space number");
	  return toRet;
	}
      }
      // begin conditional check
      else if (mark.charAt(1) == '#') {
	// directive arguments are (|) - delimited

	String[] ifTest = Statics.parseStrings( mark.substring(2, mark.length()-1), '|' );

	// Directives are split on '|', as in "<#IF|identifier|testValue>".
	if (ifTest.length==0) {
	  System.err.println("MouseOverLayout: No markup directive");
	  return toRet;
	}

	if (ifTest[0].equalsIgnoreCase("IF")) {
	  if (ifTest.length<3) {
	    System.err.println("MouseOverLayout: insufficient arguments in IF directive");
	    return toRet;
	  }

	  LayoutCondition condition = LayoutCondition.parse(prefix, ifTest, hcdi);
	  if (condition==null) {
	    System.err.println("MouseOverLayout: can't parse IF directive: " + mark);
	    return toRet;
	  }

	  // Add the condition to the vector
	  toRet.addElement(condition);
	}
	else if (ifTest[0].equalsIgnoreCase("ELSE")) {
	  toRet.addElement(LayoutCondition.createElse());
	}
	else if (ifTest[0].equalsIgnoreCase("ENDIF")) {
	  toRet.addElement(LayoutCondition.createEndif());
	}
	else {
	  System.err.println("MouseOverLayout: Unrecognized markup directive");
	  return toRet;
	}
      }
      // formatter marks:
      else {
	final FastStringTokenizer st = new FastStringTokenizer(mark.substring(1, mark.length()-1),
							       "|", true);
	// type, params, dataIndex, value are in order

	if (st.hasMoreTokens()) {
	  String tagName = null, tagIden;
	  tagIden = st.nextToken().trim();

	  // split off the tag name following the dot
	  int dotPos = tagIden.indexOf('.');
	  // "ptext.title" gives identifier "ptext" and tag name "title". A trailing dot, as in
	  // "ptext.", yields no tag name.
	  if (dotPos >= 0) {
	    if (dotPos+1 < tagIden.length()) 
	      tagName = tagIden.substring(dotPos+1);
	    tagIden = tagIden.substring(0, dotPos);
	  }

	  if (!st.hasMoreTokens()) {
	    System.err.println("MouseOverLayout: No params for tag " + tagIden);
	    return toRet;
	  }
	  String params = st.nextToken();
	  // A NODATA params becomes an empty string, while a NODATA dataIndex or value becomes null. A
	  // value that is not null is set on the formatter as its data.
	  if (params.equals("NODATA"))
	    params = "";

	  if (!st.hasMoreTokens()) {
	    System.err.println("MouseOverLayout: No dataIndex for tag " + tagIden);
	    return toRet;
	  }
	  String dataIndex = st.nextToken();
	  if (dataIndex.equals("NODATA"))
	    dataIndex = null;

	  if (!st.hasMoreTokens()) {
	    System.err.println("MouseOverLayout: No value for tag " + tagIden);
	    return toRet;
	  }
	  String value = st.nextToken();
	  if (value.equals("NODATA"))
	    value = null;

	  try {
	    // Lookup is case-insensitive. An unregistered identifier yields no class, and the
	    // resulting exception ends parsing as an unknown tag.
	    final Class clsFormatter = (Class)getFormatters().get(tagIden.toLowerCase());
	    TextFormatter formatter = (TextFormatter)clsFormatter.newInstance();
	    formatter.setParams(prefix, params, dataIndex);
	    if (value != null)
	      formatter.setData(value);
	    if (tagName != null)
	      formatter.setTagName(tagName);

	    toRet.addElement(formatter);
	  } catch (Exception ex) {
	    System.err.println("MouseOverLayout: Unknown tag " + tagIden);
	    return toRet;
	  }
	}
	else {
	  // Error: no type indicated in tag
	  System.err.println("MouseOverLayout: No tag identifier");
	  return toRet;
	}

      }

      // next, begin looking from after the end of the ending mark it
      // found
      start = endBrkIndex + 1;
      // Text between tags is never read, because scanning jumps to the next '<'.
      numBegBrkFound = layout.indexOf(BREAK_CHARACTER,start);
    }

    return toRet;
  }
}
