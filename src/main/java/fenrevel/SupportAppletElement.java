/*
 * Serves as the base class for elements drawn on a SupportApplet. It holds the label state shared
 * by every element (text, position, font, colour) and a background image. Its default hooks do
 * nothing, and subclasses override them for message subscription, mouse, key and action events and
 * for saving and restoring state. Its static helpers create AWT controls, add them to the applet
 * and size them, and parse the colour, label and rectangle strings from the applet's parameters.
 * parseLabel fills the label fields that paint and drawLabel later read, and updateListValues
 * refills list-like controls while keeping the user's selection.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.util.ArrayList;

import postoffice.HoneycombAppletMessage;

//*********************************************************************
//**  SupportAppletElement
//*********************************************************************
public abstract class SupportAppletElement {

  /**
   * Shared by all elements; it is read and advanced only inside the synchronized getSAEid, so two
   * threads cannot receive the same id.
   */
  static int idCounter = 0;
  static final String AUTO_ENUM_LIST_KEY = "AUTO_ENUM_LIST";

  int controlId;

  String labelText = null;
  Point labelPoint = null;
  Color labelColor = Color.black;
  Font labelFont = null;
  Image backgroundImage = null;
  String paramName = null;

//--------------------------------------------------------------------------
// Returns a new unique element id.

  public static synchronized int getSAEid() { return idCounter++; }

  /**
   * By default an element has no state to save; subclasses that do have state return it here.
   */
  public FastHashtable getState() {
    return null;
  }

  /**
   * The default reply tells the caller this element did not take the given state.
   */
  public String setState(FastHashtable state) {
    return "Not Found";
  }
  
  public String getParamName() {
      return paramName;
  }

//**********************************************************************
//**  Methods to be overriden by descendant classes
//**********************************************************************

  public static SupportAppletElement[] generateControls(SupportApplet sap, Object handle,
         MediaTracker mt) { return null; }
  /**
   * These defaults make a plain element ignore messages, mouse clicks, keys and actions until a
   * subclass overrides them.
   */
  public boolean subscribesTo(int id) { return false; }
  public int getSubscriptions() { return 0; }
  public boolean receivePOmessage (HoneycombAppletMessage p) throws Exception { return false; }
  public boolean mouseIn (int x, int y) { return false; }
  public boolean usesControl(Object handle) { return false; }
  public void keyUp (SupportApplet sap, Object comp, int key) { }
  public void mouseUp (SupportApplet sap, int x, int y) { }
  public void action (SupportApplet sap, Object comp, Object value) { }

  public FastVector getNames() { return null; }

  public Component getPrimaryControl() { return null; }

  public void paint(Graphics g) {
	// labelText is non-null only after parseLabel succeeded, which also set labelPoint and
	// labelFont for drawLabel.
	if(labelText != null) drawLabel(g);
  }

  public void setBackgroundImage(Image bi)
	{
	backgroundImage = bi;
	}

  public void setEnable(boolean enble) 
	{
	}

  protected void drawLabel(Graphics g)
	{
	Component comp;
	Point lpt;

	g.setFont(labelFont);
	g.setColor(labelColor);
 	g.drawString(labelText, labelPoint.x, labelPoint.y);

	comp = getPrimaryControl();
	FastVector names = getNames();
	// When the primary control carries exactly one name and is a choice, list or label, the name
	// is drawn at the control's top-left corner with its baseline ascent plus 3 pixels down; for
	// example, a control at (10,20) with ascent 12 gets its baseline at y=35.
	if(comp != null && names != null && names.size() == 1 && (comp instanceof Choice || comp instanceof AdvChoice || comp instanceof List || comp instanceof Label))
		{
		lpt = comp.location();
 		g.drawString((String)(names.elementAt(0)), lpt.x, (lpt.y + g.getFontMetrics().getAscent() + 3));
		}
	}

  /**
   * Blocks until the image has loaded and always appends exactly one entry, the image or null, so
   * entry positions match the order of the caller's file names; an empty file name or a load error
   * gives null.
   */
  protected void loadImage(Applet applet, MediaTracker tracker, String filename, int id,
		FastVector imageVector)
	throws Exception
	{
	Image img = null;
			
	if(filename.length() > 0)
		{
		try	{
			img = applet.getImage(applet.getDocumentBase(), filename);
			tracker.addImage(img, 2);
			tracker.waitForID(2);
			// The image is removed from the tracker so that a later wait on id 2 waits only for
			// its own image.
			tracker.removeImage(img);
			}
		catch (Exception e)
			{ 
			img = null;
			System.err.println("ERROR: can't load image: " + filename + " (" + e + ")"); 
			}
		imageVector.addElement(img);
		}
	else	{
		imageVector.addElement(null);
		}
	}

  /**
   * Replaces the control's items without restoring any selection; when a List has a deselect-all
   * entry, that entry sits at index 0 ahead of the values.
   */
  protected void updateListValues(SupportApplet sap, Component comp, FastVector values, boolean topDeselectAll) {

    int i;
    String itemVal;

    if (comp instanceof List) {
      ((List)comp).removeAll();

      if(topDeselectAll)
        {
        ((List)comp).addItem(sap.deselectAllText);
        }

      for(i = 0; i < values.size(); i++)
      {
        itemVal = (String)values.elementAt(i);
        ((List)comp).add(itemVal);
      }
    }
    else
    if (comp instanceof Choice) {
      ((Choice)comp).removeAll();

      for(i = 0; i < values.size(); i++)
      {
        ((Choice)comp).add((String)values.elementAt(i));
      }
    }
   else
   if (comp instanceof AdvChoice) {
      ((AdvChoice)comp).removeAll();

      for(i = 0; i < values.size(); i++)
      {
        ((AdvChoice)comp).add((String)values.elementAt(i));
      }
    }
  }

  /**
   * Returns every selected item of a List, or the single selected item of a Choice or AdvChoice;
   * any other component type gives an empty list.
   */
  protected ArrayList getSelectedValues(Component comp) {

    int i;
    ArrayList selectedVals = new ArrayList();

    if (comp instanceof List) {
      String[] selectedItems = ((List)comp).getSelectedItems();
      if (selectedItems.length > 0) {
        for(i = 0; i < selectedItems.length; i++) {
          selectedVals.add(selectedItems[i]);
        }
      }
    }
    else
    if (comp instanceof Choice) {
        selectedVals.add(((Choice)comp).getSelectedItem());
    }
    else
    if (comp instanceof AdvChoice) {
      selectedVals.add(((AdvChoice)comp).getSelectedItem());
    }

    return selectedVals;
  }

  /**
   * Refills the control and then restores the selection: the items selected before the refill, or
   * only fallbackInitItem when one is given, are matched by text against the new items. Index i of
   * values sits at list index i+1 when the deselect-all entry takes index 0; for example, values
   * [A,B] with B selected before gives select(2).
   */
  protected void updateListValues(SupportApplet sap, Component comp, FastVector values,
		String fallbackInitItem, boolean topDeselectAll)
	{
	int i, j;
	String[] selectedItems;
	String itemVal;

	if (comp instanceof List) {
		if(fallbackInitItem == null)
			selectedItems = ((List)comp).getSelectedItems();
		else	{
			selectedItems = new String[1];
			selectedItems[0] = fallbackInitItem;
			}
		((List)comp).removeAll();

		if(topDeselectAll)
			((List)comp).addItem(sap.deselectAllText);

		for(i = 0; i < values.size(); i++)
			{
			itemVal = (String)values.elementAt(i);
			((List)comp).add(itemVal);
			}
		if(selectedItems.length > 0)
			{
			// reselect the new items that match a previously selected one
			for(i = 0; i < values.size(); i++)
				{
				if(topDeselectAll)
					itemVal = ((List)comp).getItem(i+1);
				else
					itemVal = ((List)comp).getItem(i);
				for(j = 0; j < selectedItems.length; j++)
					{
					if(itemVal.equals(selectedItems[j]))
						{
						if(topDeselectAll)
							((List)comp).select(i+1);
						else
							((List)comp).select(i);
						// One match is enough to select an item, so the remaining previous
						// selections are not checked.
						break;
						}
					}
				}
			}
		}
	else if (comp instanceof Choice) {
		if(fallbackInitItem == null)
		    itemVal = ((Choice)comp).getSelectedItem();
		else
		    itemVal = fallbackInitItem;

		((Choice)comp).removeAll();

		for(i = 0; i < values.size(); i++)
			((Choice)comp).add((String)values.elementAt(i));

		if(itemVal != null)
			((Choice)comp).select(itemVal);

		}
	else if (comp instanceof AdvChoice) {
		if(fallbackInitItem == null)
		    itemVal = ((AdvChoice)comp).getSelectedItem();
		else
		    itemVal = fallbackInitItem;

		((AdvChoice)comp).removeAll();

		for(i = 0; i < values.size(); i++)
			((AdvChoice)comp).add((String)values.elementAt(i));

		if(itemVal != null)
			((AdvChoice)comp).select(itemVal);
		}
  }

//**********************************************************************
//**  Static utility methods
//**********************************************************************

public static String[] parseTokens(String tlt, String delimiters) {
  // Matching is case-insensitive unless a caller asks for the case-sensitive overload.
  return parseTokens(tlt,delimiters,false);
}

public static String[] parseTokens(String tlt, String delimiters, boolean isCaseSensitive) {
  return Statics.parseStrings(tlt,delimiters,true,isCaseSensitive);
}

  /**
   * Reads a hex RGB value; for example, "FF0000" gives red. Any parse failure, null input
   * included, yields null.
   */
  protected static Color parseColor(String colorStr)	{
	try { return new Color(Integer.parseInt(colorStr, 16)); }
	catch (Exception e) { return null; }
	}

  /**
   * Expects '^'-separated tokens: the text, then "x,y", then optional properties chosen by their
   * first letter: c hex colour, f font name, p point size, s style (b, i, bi or ib), i "x,y"
   * bounds of zero size. For example, "Hi^10,20^cFF0000^p14^sb" gives Hi at (10,20) in bold red
   * SansSerif 14. The result is a five-slot array in the fixed order that parseLabel reads;
   * unknown letters are ignored.
   */
  protected static Object[] parseLabelStr(String labelStr) {

    if (labelStr == null || labelStr.trim().length() < 1) { return null; }

	try	{
		// default values:
		String fontName = "SansSerif";
		int fontSize = 12;
		int fontStyle = Font.PLAIN;
		Color labelColor = Color.black;
		Point center = null;
		Rectangle intelligentBounds = null;

		FastStringTokenizer st = new FastStringTokenizer(labelStr, "^", true);
		String labelText = st.nextToken();
		String centerStr = st.nextToken();

		int comma = centerStr.indexOf(',');
		center = new Point(Integer.parseInt(centerStr.substring(0,comma).trim()),
		Integer.parseInt(centerStr.substring(comma+1).trim()));
		String propStr;
		while(st.hasMoreTokens())
			{
			propStr = st.nextToken().trim();
			if(propStr.charAt(0) == 'c')
				labelColor = new Color(Integer.parseInt(propStr.substring(1), 16));
			else if(propStr.charAt(0) == 'f')
				fontName = propStr.substring(1);
			else if(propStr.charAt(0) == 'p')
				fontSize = Integer.parseInt(propStr.substring(1));
			else if(propStr.charAt(0) == 's')
				{
				propStr = propStr.substring(1);
				if(propStr.equalsIgnoreCase("b"))
					fontStyle = Font.BOLD;
				else if (propStr.equalsIgnoreCase("bi") || propStr.equalsIgnoreCase("ib"))
					fontStyle = Font.BOLD | Font.ITALIC;
				else if(propStr.equalsIgnoreCase("i"))
					fontStyle = Font.ITALIC;
				}
			else if(propStr.charAt(0) == 'i')
				{
				propStr = propStr.substring(1);
				comma = propStr.indexOf(',');
				intelligentBounds = new Rectangle(Integer.parseInt(propStr.substring(0,comma)),
									Integer.parseInt(propStr.substring(comma+1)), 0, 0);
				}
			}
		return new Object[] { labelText, center, new Font(fontName, fontStyle, fontSize), labelColor, intelligentBounds };
	}
	catch (Exception e)
		{
		System.err.println("Error in SupportApplet label: '" + labelStr + "'");
		return null;
		}
	}

  /**
   * On success this sets the label fields that drawLabel uses and returns the 'i' bounds if one
   * was given; on a parse failure the fields keep their old values and null is returned.
   */
  protected Rectangle parseLabel(String labelStr)
	{
	Object buff[] = parseLabelStr(labelStr);
	if(buff != null)
		{
		labelText = (String)buff[0];
		labelPoint = (Point)buff[1];
		labelFont = (Font)buff[2];
		labelColor = (Color)buff[3];
		if(buff[4] != null)
			return (Rectangle)buff[4];
		}
	return null;
	}

  protected static Rectangle[] parseRectangles(String input) {
    FastStringTokenizer st = new FastStringTokenizer(input, ";");
    // Each ';'-separated part becomes one array entry, so an unparseable part leaves a null in its
    // slot.
    String[] arr = parseTokens(input, ";", true);
    Rectangle[] rects = new Rectangle[arr.length];
    for (int i=0; i<arr.length; i++) {
      rects[i] = parseRectangle(arr[i]);
    }
    return rects;
  }

  /**
   * Accepts "x,y[,w[,h]]" with a missing width or height taken as 0; for example, "5,6,100" gives
   * (5,6,100,0). Fewer than two parts or any non-number gives null.
   */
  protected static Rectangle parseRectangle(String rectStr)
	{
	String[] numTextArr = parseTokens(rectStr, ",", true);

	if (numTextArr.length < 2) { return null; }

	try	{
		int x = Integer.parseInt(numTextArr[0]);
		int y = Integer.parseInt(numTextArr[1]);
		int w = 0, h = 0;

		if(numTextArr.length > 2)
		w = Integer.parseInt(numTextArr[2]);
		if(numTextArr.length > 3)
		 h = Integer.parseInt(numTextArr[3]);

		return new Rectangle(x, y, w, h);
	}
	catch (Exception e) { }
	return null;
	}

  protected static void deselectAll(List lst)
	{
	// The selected indexes are copied first, so deselecting while looping does not change the
	// array being walked.
	int buff[] = lst.getSelectedIndexes();
	for(int i = 0; i < buff.length; i++)
		lst.deselect(buff[i]);
	}


//**********************************************************************
//**  Add various control types
//**********************************************************************

  protected static TextField addTextFieldControl(Applet applet, String text, Rectangle bounds)
	{
	// bounds.width is used here as a column count, not as pixels; the drawn size comes from the
	// field's preferred size, and bounds.height is ignored.
	TextField ctl = new TextField(bounds.width);
	applet.add(ctl);
	Dimension loc = ctl.preferredSize();
	ctl.setText(text);
	setupControl(ctl, Color.black, Color.white, bounds.x, bounds.y, loc.width, loc.height);
	return ctl;
	}

  protected static Button addButtonControl(Applet applet, String text, Point point)
	{
	return addButtonControl(applet, text, new Rectangle(point.x, point.y, 0, 0));
	}

  /**
   * A zero width or height in bounds is replaced by the button's preferred size, which also
   * changes the caller's Rectangle; the Point overload relies on this by passing 0,0.
   */
  protected static Button addButtonControl(Applet applet, String text, Rectangle bounds)
	{
	Button ctl = new Button(text);
	ctl.setForeground(Color.black);
	applet.add(ctl);
	Dimension loc = ctl.preferredSize();
	if(bounds.width == 0) bounds.width = loc.width;
	if(bounds.height == 0) bounds.height = loc.height;

	ctl.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	return ctl;
	}

  protected static List addListControl(SupportApplet sa, FastVector data, String initValue, 
		Rectangle bounds, boolean topDeselectAll)  
	{
    // bounds.height sets the number of visible rows and topDeselectAll turns on multiple
    // selection; the pixel height comes from the list's preferred size and the width from bounds.
    List ctl = new List(bounds.height, topDeselectAll);
    Dimension loc;

    if(topDeselectAll)
      {
        ctl.addItem(sa.deselectAllText);
      }

	int i,j;
	String val;
	int fidx = -1;

	// initValue is a comma-separated list of items to select; the first match is scrolled into
	// view, and every index is shifted by one when the deselect-all entry is present.
	String[] selectedItems = Statics.parseStrings(initValue, ",");
	for(i = 0; i < data.size(); i++)
		{
		val = (String)(data.elementAt(i));
		ctl.addItem(val);
		for(j = 0; j < selectedItems.length; j++)
			{
			if(val.equals(selectedItems[j]))
				{
				ctl.select((topDeselectAll ? i+1 : i));
				if(fidx == -1)
					fidx = (topDeselectAll ? i+1 : i);
				break;
				}
			}
		}
	if(fidx != -1) ctl.makeVisible(fidx);

	sa.add(ctl);
	loc = ctl.preferredSize();
	setupControl(ctl, Color.black, Color.white, bounds.x, bounds.y, bounds.width, loc.height);
	return ctl;
	}

   /**
    * value must be non-null, and an empty value leaves the default selection. Unless showInvisible
    * is set, a combo with one item or none is sized but never added to the applet, so it does not
    * show.
    */
   protected static AdvChoice addAdvComboControl(Applet applet, FastVector data, String value, Rectangle bounds, boolean showInvisible)
	{
	AdvChoice ctl = new AdvChoice(applet);

	for(int i = 0; i < data.size(); i++)
		ctl.addItem((String)(data.elementAt(i)));

	if(value.length() > 0)
		ctl.select(value);

	if(showInvisible || ctl.getItemCount() > 1)
		applet.add(ctl);

	setupControl(ctl, Color.black, Color.white, bounds.x, bounds.y, bounds.width, bounds.height);
	return ctl;
	}

  /**
   * Behaves like addAdvComboControl, except that the height comes from the Choice's preferred size
   * instead of from bounds.
   */
  protected static Choice addComboControl(Applet applet, FastVector data, String value, Rectangle bounds, boolean showInvisible)
	{
	Choice ctl = new Choice();
	Dimension loc;

	for(int i = 0; i < data.size(); i++)
		ctl.addItem((String)(data.elementAt(i)));

	if(value.length() > 0)
		ctl.select(value);

	if(showInvisible || ctl.countItems() > 1)
		applet.add(ctl);

	loc = ctl.preferredSize();
	setupControl(ctl, Color.black, Color.white, bounds.x, bounds.y, bounds.width, loc.height);
	return ctl;
	}

  protected static Checkbox addCheckControl(Applet applet, Color checkColor, boolean checkDefault,
                                            Rectangle bounds, Component component)
  {
    return addCheckControl(applet,checkColor,checkDefault,bounds,component,null);
  }

  /**
   * The box is made (preferred height - 5) pixels wide; for example, a preferred height of 20
   * gives a 15-pixel box, and the companion component is moved right by 19 pixels to sit beside
   * it. A non-null cgroup makes the box part of a radio-style group.
   */
  protected static Checkbox addCheckControl(Applet applet, Color checkColor,
        boolean checkDefault, Rectangle bounds, Component component, CheckboxGroup cgroup)
	{
	Checkbox ctl = new Checkbox("", cgroup, checkDefault);
	applet.add(ctl);
	Dimension loc = ctl.preferredSize();
	int side = loc.height - 5;
	ctl.setBounds(bounds.x, bounds.y, side, loc.height);

	if(checkColor != null) ctl.setBackground(checkColor);
	if(component != null)
		component.move(component.location().x + side + 4, component.location().y);
	return ctl;
	}


  protected static void setupControl(Component ctl, Color foreground, Color background, int x, int y,
                                     int width, int height)
	{
	ctl.setForeground(foreground);
	ctl.setBackground(background);
	ctl.setBounds(x, y, width, height);
	}


} //-- end of SupportAppletElement class
