/*
 * Builds one applet control from a "|"-separated parameter spec. The control is a drop-down of
 * named options for grouping, size, color or cell text; cell text also gets a checkbox, and color
 * gets a colorbar legend or image. The names, values, images and legends lists run in parallel and
 * are read at the drop-down's item positions. Every user change, linked-control command or
 * restored state ends in action, which maps the shown name to its value and posts a
 * ChangeCategoryMessage to the applet's group. getState and setState save and restore the
 * selection, colorblind flag, checkbox and edited colorbar data as string pairs.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;

import events.HCComponent;
import events.HCEvent;
import events.HCEventListener;
import postoffice.ChangeCategoryMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

public class SAE_GSCText extends SupportAppletElement {
	/**
	 * Type codes are powers of two, so action can test a message's messageCode against them with a
	 * bitwise AND.
	 */
	final static int SAE_GROUP		= 1;
	final static int SAE_SIZE		= 2;
	final static int SAE_COLOR		= 4;
	final static int SAE_CELLTEXT	= 8;

	SupportApplet applet = null;
	int			type;
	int			mask;
	String   	defaultName;
	Font		font = null;

	/**
	 * labelBounds holds the legend or image area, rangeBounds the optional range area, checkBounds
	 * the checkbox hit area, and clipBounds the area cleared before an image legend is drawn.
	 */
	Rectangle labelBounds = null;
	Rectangle rangeBounds = null;
	Rectangle bounds = null;
	Rectangle checkBounds = null;
	Rectangle clipBounds = new Rectangle();
	Color toggleColor = Color.blue;

	boolean checkEnabled = true;
	boolean enabled = true;
	boolean colorblind = false;
	boolean relativeRange = false;

	/**
	 * Editing permission read from color.edit_level: above 0 allows opening the colorbar editor
	 * and restoring color points, and above 2 also allows restoring labels.
	 */
	int editLevel = 0;
	ColorPickerDialog editor = null;

	Choice combo = null;
	Checkbox checkbox = null;
	/**
	 * Parallel lists: names[i] is the shown item, values[i] is what gets posted, images[i] is an
	 * optional picture legend, and legends[i] is a ColorBar or null.
	 */
	FastVector names = new FastVector(15, 10);	// Strings
	FastVector values = new FastVector(15, 10); // Strings
	FastVector images = new FastVector(15, 10);	// opt. Images
	FastVector legends = new FastVector(15, 10); // Colorbars

	/**
	 * Hit area of the colorblind toggle, filled in by ColorBar.draw and emptied when an image
	 * legend is shown.
	 */
	Rectangle toggleBounds = new Rectangle();
	Color	cellColor;

	// added for linked controls
	protected LinkedControlCallback listen;
	protected HCComponent hcc;

	public SAE_GSCText() {}

	/**
	 * With a null applet or param the element stays empty, and combo stays null if the spec fails
	 * to parse.
	 */
	public SAE_GSCText(SupportApplet applet, MediaTracker tracker,
			           String paramName, String param, int[] version) {
		super();
		if (applet== null || param == null) return;

		// linked controls
		controlId = getSAEid ();
		// The linked-control listener is registered before parsing, so it is in place even when
		// parseSpec later fails.
		hcc = (applet.getHCDataInterface ()).getHCComponent ();
		listen = new LinkedControlCallback (this);
		hcc.addHCEventListener (listen, 262145);
		this.paramName = paramName;
		this.applet = applet;

		if (!parseSpec(applet, tracker, param, version)) {
			System.err.println("ERROR: SupportApplet: can't parse '"+param+"'");
			return;
		}

		// The drop-down is built from names, with defaultName as its initial pick.
		combo = addComboControl(applet, names, defaultName, bounds, false);

		if (type == SAE_CELLTEXT)
			checkbox = addCheckControl(applet, cellColor, checkEnabled, bounds, combo);

		// The first action posts the starting choice at once: cell text goes through the checkbox
		// so its checked state decides, and other types post the default item.
		if (type == SAE_CELLTEXT)
			action(applet, checkbox, null);
		else
			action(applet, combo, combo.getSelectedItem());
	}

	// return current configuration of this element
	@Override
	public FastHashtable getState() {
		// The "param" key lets setState reject a state meant for another element.
		FastHashtable state = new FastHashtable(7);

		state.put("param", paramName.toLowerCase());

		state.put("comboval", ( combo != null ? combo.getSelectedItem() : null ) );

		if (type == SAE_COLOR) {
			state.put("colorblind", colorblind ? "true" : "false");

			// legends for manually created colorbars 
			for (int i = 0; i < legends.size(); i++)
				if (getImage(combo.getItem(i)) == null) {

					// Only bars whose item has no image are saved, under keys named with their
					// list index i.
					ColorBar cb = (ColorBar) legends.elementAt(i);
					state.put("cbd"+i+"_color_points", cb.columnName);
		
					// Null labels become empty strings, and the trailing comma is cut off, so
					// labels "low", null, "high" are saved as "low,,high".
					StringBuffer sb = new StringBuffer();
					for (int j=0; j < cb.labels.size(); j++) {
						String s = (String) cb.labels.elementAt(j);
						if (s == null) // make sure we put something in for null entries
						s = "";
						sb.append(s); sb.append(',');
					}
					String str = sb.toString();
		   			state.put("cbd"+i+"_labels", str.substring(0, str.length() - 1));
				}
		}

		// check box state for SAE_CELLTEXT
		if (checkbox != null)
			state.put("checkstate", checkbox.getState() ? "true" : "false" );

		return state;
	}

	@Override
	public String setState(FastHashtable state) {
		String param;
		String ret = null;
		boolean ctsc = false;

		// "Not Found" tells the caller this state belongs to another element, so it can try the
		// next one.
		if (!paramName.equals(param = (String) state.get("param"))) 
			return "Not Found";

		try {
			// combo selected value
			String comboval = (String) state.get("comboval");
			// If select does not take the stored value, such as an option that no longer exists,
			// the check below throws and the catch reports failure.
			if (combo != null) combo.select(comboval);
			if (!comboval.equals(combo.getSelectedItem()))
				throw new Exception();

			// colorblind state
			String colorblind_state = (String) state.get("colorblind");
			if (colorblind_state != null)
				colorblind = colorblind_state.equals("true");

			// checkbox state; value to be used later
			String checkstate = (String) state.get("checkstate");
	
			// legends for manually created colorbars
			if ( type == SAE_COLOR )
			 for (int i = 0; i < legends.size(); i++) {
				if (getImage(combo.getItem(i)) == null) {
					ColorBar cb = ((ColorBar) legends.elementAt(i));
					String str = (String) state.get("cbd"+i+"_color_points");
					// Restoring stops at the first saved bar that has no entry.
					if (str == null) break;

					// The stored label list must have as many items as the bar, or one more that
					// is empty, so "a,b,c" and "a,b,c," both fit a three-label bar.
					String[] strs = Statics.parseStrings((String) state.get("cbd"+i+"_labels"), ',');		
					if (strs.length == cb.labels.size() || (strs.length == cb.labels.size() + 1 &&
														strs[strs.length - 1].equals(""))) {
						// ctsc marks that a colorbar was restored, which later forces the posted
						// message to override.
						ctsc = true;
						if (editLevel > 0) { // if editLevel set, set color and labels
							cb.columnName = str;
							if (editLevel > 2)  // if editLevel also includes label editing privilege
                             for (int j = 0; j < cb.labels.size(); j++)
					            cb.labels.setElementAt(strs[j], j);
						}
						// The scheme is rebuilt from the color points even when editLevel blocked
						// the restore, so the bar is reset either way.
						cb.colorScheme.init(cb.schemeName, cb.columnName, null, cb.noDataColor, cb.isEnum);
					}
					else 
						ret = "Can't apply color state"; // snag somewhere
				}
			 }

			// checkbox state; set if SAE_CELLTEXT
			if (checkbox != null)
				checkbox.setState (checkstate.equals("true"));

			// update applet's view according to state 
			if (checkbox != null) action(applet, checkbox, null);
			else if (ctsc) action(applet, combo, comboval, true);
			else action(applet, combo, comboval);
		}
		catch (Exception e) {
			// Any exception, including a missing key, turns into this message, and parts restored
			// before it stay as they are.
			ret = "Couldn't set value for " + param;
		}
		return ret;
	}

	/**
	 * Makes one element per spec parameter found on the applet.
	 */
	public static SupportAppletElement[] generateControls(
		SupportApplet applet, Object objVersion, MediaTracker tracker)
	{
		FastVector elements = new FastVector(5, 5);
		Applet params = (Applet) applet;
		int[] version = (int[]) objVersion;

		String param = params.getParameter("group");
		if (param != null)
			elements.addElement(new SAE_GSCText(applet, tracker, "group", param, version));

		// Only group1 to group5 are read, and the first missing number ends the search, so group3
		// is ignored when group2 is absent.
		for (int i = 1; i < 6; i++) {
			param = params.getParameter("group"+i);
			if (param == null) break;
			elements.addElement(new SAE_GSCText(applet, tracker, "group"+i, param, version));
		}
		param = params.getParameter("size");
		if (param != null)
			elements.addElement(new SAE_GSCText(applet, tracker, "size", param, version));

		param = params.getParameter("color");
		if (param != null)
			elements.addElement(new SAE_GSCText(applet, tracker, "color", param, version));

		// The cell-text spec is looked up through FieldApplet.parseVersion with version 4.0 rather
		// than a plain getParameter.
		param = FieldApplet.parseVersion(version, 4.0, "celltext", null, params);
		if (param != null)
			elements.addElement(new SAE_GSCText(applet, tracker, "celltext", param, version));

		// When no parameters are found, an empty array is returned rather than null.
		SupportAppletElement[] array = new SupportAppletElement[0];
		if (elements.size() > 0) {
			array = new SupportAppletElement[elements.size()];
			elements.copyInto(array);
		}
		return array;
	}

	@Override
	public boolean mouseIn(int x, int y) {
		// The label area only counts as a hit when editing is allowed.
		return (		(checkBounds != null && checkBounds.inside(x, y))
					||	(toggleBounds != null && toggleBounds.inside(x, y)) 
					|| 	(editLevel > 0 && labelBounds.inside(x, y)));
	}

	@Override
	public boolean usesControl(Object control) {
		return control != null && (control == combo || control == checkbox);
	}

	@Override
	public FastVector getNames() {
		return names;
	}

	@Override
	public Component getPrimaryControl() {
		return combo;
	}

	@Override
	public void mouseUp(SupportApplet applet, int x, int y) {
		// Hits are checked in order: the checkbox first, then the colorblind toggle, then the
		// legend editor.
		if (checkBounds != null && checkBounds.inside (x,y)) {
			checkbox.setState (!checkbox.getState());
			action (applet, checkbox,null);
		}
		else if (toggleBounds != null && toggleBounds.inside(x, y)) {
			colorblind = !colorblind;
			action (applet, combo,combo.getSelectedItem());
		}
		else if (!colorblind && editLevel > 0) {
			// No editing is offered in colorblind mode; enum bars open from the range area and
			// other bars from the label area.
			ColorBar cb = (ColorBar) legends.elementAt(combo.getSelectedIndex());
			// enum colorbars are edited from the range area, others from the label
			if (cb != null && ((cb.isEnum && rangeBounds.inside(x, y)) || (!cb.isEnum && labelBounds.inside(x, y))))
				popupEditor();
		}

	}

	// popupEditor - launches ColorPickerDialog
	protected void popupEditor() {
		// Items with an image legend have no bar to edit.
		if (getImage(combo.getSelectedItem()) != null) return;

		try {
			// Only one editor is open at a time; cancelEditor and setColorBar clear this reference
			// so a new one can open.
			if (editor != null) {
				editor.toFront();
				return;
			}

			ColorBar cb = (ColorBar) legends.elementAt(combo.getSelectedIndex());
			
			editor = new ColorPickerDialog (new Frame(), this);

			// get dimensions and space required for labels in the colorbar
			Rectangle lb = new Rectangle (0, 0, labelBounds.width, labelBounds.height);
			// Enum bars lay out their labels in the range area, so the dialog is sized to that
			// area instead.
			if (cb.isEnum) {
				lb.width  = rangeBounds.width ;  // enum data: use the range bounds
				lb.height = rangeBounds.height;
			}
			// The dialog gets cb.labels.copy() and a new instance of the scheme's class made
			// through reflection, and results come back through setColorBar.
			editor.setColorData (cb.schemeName, cb.columnName,
									cb.labels.copy(),
									(NodeColorInterface) cb.colorScheme.getClass().newInstance(),
									cb.scaleMin, cb.scaleMax,
									lb, font,
									editLevel, cb.isEnum, cb.maxWidth);

			// The dialog is centred on the label's top edge in screen space and clamped to 0; with
			// the applet at (100,50), the label at (10,20) and a 200-high dialog, y = 70 - 100 =
			// -30, which is clamped to 0.
			Point p = applet.getLocationOnScreen();
			p.x += labelBounds.x;
			p.y += labelBounds.y;
			int adjust  = editor.getSize().height/2;
			p.y -= adjust; // tie dialog to label location
			if (p.x < 0) p.x = 0; // don't move dialog off screen
			if (p.y < 0) p.y = 0;
			editor.setLocation(p.x, p.y);

			editor.show();
		
		} catch (Exception ex) {	
			ex.printStackTrace();System.err.println("ERROR: opening colorbar editor: "+ex);
		}
	}


	// Callback from ColorPickerDialog
	public void cancelEditor() {
		// The dialog calls this when closed without saving.
		editor = null;
	}

	// set new colorbar from ColorPickerDialog
	// used for reset (null params) and save new color label values
	public void setColorBar(String schemeName, FastVector labels) {
		// Both arguments null means reset: the bar goes back to labelCopy and altColumnName.
		editor = null;
		try {
			ColorBar cb = (ColorBar) legends.elementAt(combo.getSelectedIndex());
			if (schemeName == null && labels == null) {
				cb.labels = cb.labelCopy;
				cb.columnName = cb.altColumnName;
			}
			else {
				cb.columnName = schemeName;
				cb.labels = labels;	
			}
			
			// The scheme is rebuilt from the new color points, and a forced action makes the new
			// colors apply even though the selection is unchanged.
			cb.colorScheme.init(cb.schemeName, cb.columnName, null, cb.noDataColor, cb.isEnum);

			action(applet, combo, combo.getSelectedItem(), true);
		}
		catch (Exception e) {
			System.err.println("ERROR: changing colorbar: "+e);
		}
	}

	@Override
	public void action(SupportApplet applet, Object source, Object param) {
		// A normal action does not force an override.
		action(applet, source, param, false);
	}

	/**
	 * force makes a color message carry override=true even for non-enum bars; setState and
	 * setColorBar use it after colorbar changes.
	 */
	public void action(SupportApplet applet, Object source, Object param, boolean force) {

		ChangeCategoryMessage msg = null;

		// a combo was selected or the checkbox was toggled
		if (source == combo) {
			// A null message means the item has no value, and then nothing is posted.
			msg = categoryMessage( (String)param );

			if (msg != null) {

				// Color messages carry the colorblind flag, enum flag and color points of the bar
				// at the selected index.
				if ( (msg.messageCode & SAE_COLOR) != 0 ) {

					msg.colorblind = colorblind;	// set colorblind state

					String valueKey = (String)param;

					// recompute abs vs rel colors
					updateRelColorState(valueKey);

					// The index is checked against legends, and a null entry means an image legend
					// that adds no bar data.
					if (combo.getSelectedIndex() < legends.size ())
					{	ColorBar cbrTmp = (ColorBar) legends.elementAt(combo.getSelectedIndex ());
						if (cbrTmp != null)
						{	msg.m_enum = cbrTmp.isEnum;
							msg.color_pts = cbrTmp.columnName;
	
							// Enum bars always override, so choosing one always reapplies its
							// colors.
							if (force || cbrTmp.isEnum)
								msg.override = true; // force update
						}
					}

					if (labelBounds != null) {
                        if (combo.getSelectedIndex() < legends.size ())
						{	ColorBar cbrTmp = (ColorBar) legends.elementAt(combo.getSelectedIndex ());
							// legend entries may be null
							if (cbrTmp != null) {
								cbrTmp.colorScheme.setColorblind(colorblind);
							}
						}
						applet.repaint();
					}
				}
				else if ( (msg.messageCode & SAE_CELLTEXT) != 0 ) {
					// Picking a new cell-text item turns the checkbox on, since a value is now
					// being shown.
					checkbox.setState (true);
				}
			}
		}
		else if (source == checkbox) {
			
			// An unchecked box posts a null item, and categoryMessage passes it through as a null
			// celltext.
			String valueKey = null;
			if (checkbox.getState ())
				valueKey = combo.getSelectedItem ();

			msg = categoryMessage( valueKey );
		}
			
		if (msg != null) {
			// The element id lets receivers tell which control sent the change.
			msg.SAEid = controlId; // encode this element's id
			PostOffice.post(msg, applet.getGroup());
		}
	}

	@Override
	public void paint(Graphics g) {
		// The starting color is kept so the old toggle area can be filled with it later.
		Color ocg = g.getColor();

		super.paint(g);

		// paint label
		if (labelBounds != null) {
			Image image = getImage(combo.getSelectedItem());
			// For an image legend the toggle is painted over and its bounds set to an empty
			// rectangle at (-1,-1), so inside() finds no hit and mouseUp cannot flip colorblind
			// for images.
			if (image != null) {
				g.setColor(ocg);
				g.fillRect(toggleBounds.x, toggleBounds.y,
						toggleBounds.width+1, toggleBounds.height+1);
				toggleBounds.setBounds (-1,-1,0,0);
				paintItemImage(g, labelBounds, image);
			}
			else if (legends.size() > 0 && combo.getSelectedIndex() < legends.size ()) {
				ColorBar cb = ((ColorBar) legends.elementAt(combo.getSelectedIndex ()));
				if (cb != null) {
					g.setFont(font);
					cb.draw(g, labelBounds, rangeBounds, clipBounds, labelColor, colorblind, toggleBounds, enabled, toggleColor);
				}
			}
		}
	}


	// message subscriptions for color extrema updates
	@Override
	public boolean subscribesTo(int id) {
		// Only color elements take the color extrema update messages.
		return type == SAE_COLOR && id == 67109888;
	}

	@Override
	public int getSubscriptions()
	{	return 67109888;
	}
	
	@Override
	public boolean receivePOmessage(HoneycombAppletMessage hcam) throws Exception {
		// Non-color elements return false; color elements return true even when the range is not
		// known yet.
		if (type == SAE_COLOR) {
			// recompute widget colors since data's changed
			HCUpdateMessage hcamhc = (HCUpdateMessage) hcam;

			// relativeRange picks which range the data interface returns.
			double[] extrema = hcamhc.hcdi.getColorRange(relativeRange);
			
			// skip until a color range is known
			if (extrema[0] != Double.NEGATIVE_INFINITY && extrema[1] != Double.NEGATIVE_INFINITY) {
				// A negative-infinity end means no range yet; otherwise the selected bar's scale
				// takes the range, and only relative bars also pass it to the scheme.
				ColorBar cb = ((ColorBar) legends.elementAt(combo.getSelectedIndex ()));
				if (cb != null) {
					cb.scaleMin = extrema[0];
					cb.scaleMax = extrema[1];
					if (relativeRange)
						cb.colorScheme.setDataRange(extrema, null, null);
				}
			}

			return true;
		}

		return false;
	}

	protected void updateRelColorState(String key) {
		// Defaults to absolute; the first name that matches decides, and an unknown key stays
		// absolute.
		relativeRange = false;

		for (int i = 0; i < names.size (); i++) 
			if (names.elementAt(i).equals(key)) {
				// A "^r" marker in the option's value switches to relative colors.
				if (((String) values.elementAt(i)).indexOf("^r") != -1)
					relativeRange = true;
				break;
			}
	}

	protected void paintItemImage(Graphics g, Rectangle bds, Image image) {
		// Clearing is done on a copy of the graphics so the clip does not limit the image drawn
		// later on g.
		Graphics ncg = g.create();

		// The cleared area covers at least bds and the image size measured from bds's corner; bds
		// 100x20 at (5,5) with an 80x30 image adds the point (105,35).
		int w = image.getWidth(null);
		if (w < bds.width) w = bds.width;
		int h = image.getHeight(null);
		if (h < bds.height) h = bds.height;
		// clipBounds only grows, so leftovers of a larger earlier image are cleared too.
		clipBounds.add(bds.x+w,bds.y+h);

		// The background image is redrawn from (0,0) under the clip, or the area is cleared when
		// there is none.
		ncg.clipRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
		if (backgroundImage != null) 
			ncg.drawImage(backgroundImage, 0,0,null);
		else 
			ncg.clearRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
		ncg.dispose();
		g.drawImage(image, bds.x, bds.y, null);
	}

	protected Image getImage(String key) {
		// Returns null when no images were parsed or the key is unknown, and the first matching
		// name wins.
		if (images.size () > 0) {
			for (int i = 0; i < names.size(); i++)
				if (names.elementAt(i).equals(key))
					return (Image) images.elementAt(i);
		}
		return null;
	}

	protected String getValue(String key) {
		// An unknown key falls back to the default option's value, so "X" with default "Red"
		// returns Red's value; null only when neither name is present.
		for (int i = 0; i < names.size(); i++)
			if (names.elementAt(i).equals(key))
				return (String) values.elementAt(i);
		for (int i = 0; i < names.size(); i++)
			if (names.elementAt(i).equals(defaultName))
				return (String) values.elementAt(i);
		return null;
	}

	protected String[] parseNCIname(String str) {
		// The first token is skipped and the second is the value; later tokens starting with 'p'
		// give the legend key and the last one wins, so "a^b^pkey" gives {"b","key"}.
		FastStringTokenizer st = new FastStringTokenizer(str, "^");
		st.nextToken(); // skip the leading token
		String val = st.nextToken().trim();
		String option = null;
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (token.charAt(0) =='p')
				option = token.substring(1);	// get legend resource key
		}
		String[] strs = {val, option};
		return strs;
	}

	// initializes ColorBar array <=> updates legends
	protected boolean parseColorBarData(Applet applet, int[] version) {
		try {
			font = new Font("SansSerif", Font.PLAIN, 10);
			String str = null;

			try {	// embedded catch
				// A missing or non-numeric edit level leaves editLevel at 0, meaning no editing.
				editLevel = Integer.parseInt(applet.getParameter("color.edit_level").trim());
			} catch (Exception ex) { }

			// Each option gets exactly one legends entry, null included, so legends stays in step
			// with names and the drop-down items.
			for (int i = 0; i < names.size(); i++) {
				String[] strs = parseNCIname((String) values.elementAt(i));

				// Options without a 'p' key use the default legend and range parameters, and keyed
				// ones use color.legend.<key> and color.range.<key>.
				if (strs[1] == null) {
					str = FieldApplet.parseVersion(version, 4.0, "color.legend.default", new Integer(i), applet);
					strs[1] = applet.getParameter("color.range.default");
				}
				else {
					str = FieldApplet.parseVersion(version, 4.0, "color.legend."+strs[1], new Integer(i), applet);
					strs[1]= applet.getParameter("color.range."+strs[1]);
				}
				// With no legend or no range there is no bar; the warning only appears when there
				// is no image either.
				if (strs[1] == null || str == null) {
					legends.addElement(null);

					if ((i >= images.size()) || images.elementAt(i) == null)
						System.err.println("WARNING: no image or legend definition specified for '"+values.elementAt(i)+"'");
				}
				else if ((i < images.size()) && images.elementAt(i) != null) {
					// An image takes priority over a legend definition.
					legends.addElement(null);
					System.err.println("WARNING: image legend specified for '"+values.elementAt(i)+"'; legend def will be ignored");
				}
				else 
					legends.addElement(new ColorBar(font, strs, str, (String) values.elementAt(i), applet));
			}
		} catch (Exception e) {
			System.err.println("Error in SupportApplet color.legend def: " + e); return false;
		}
		return true;
	}

	protected boolean parseNameValues(String param, MediaTracker tracker, Applet applet) {
		// Entries are "name,value" or, for color, "name,value,imagefile", separated by ';'.
		FastStringTokenizer st = new FastStringTokenizer(param, ";");
		while (st.hasMoreTokens()) {
			String str = st.nextToken().trim();
			int i = str.indexOf(',');
			// An entry without a comma fails the whole spec, while entries added before it stay in
			// the lists.
			if (i == -1) return false;
			int j = -1;
			// The third field is only looked for when an applet is passed, which parseSpec does
			// just for color.
			if (applet != null) j = str.indexOf(',', i+1);
			names.addElement(str.substring(0, i));
			if (applet != null && j != -1) {
				// Three-field entries get "^o" added to the value.
				String value = str.substring(i+1,j) + "^o";
				values.addElement(value);
				Image image = null;
				try {
					if (str.substring(j+1).length() > 0) {

						String fileName = str.substring(j+1);

						image = applet.getImage(applet.getDocumentBase(), fileName);

						images.addElement(image);
						tracker.addImage(image, 1);
						// Loading blocks until the image is done, since the tracker ID is waited
						// on right after it is added.
						tracker.waitForID(1);
						tracker.removeImage(image);
					}
					else 
						images.addElement(image); // for (no image) spacing
				}
				catch (Exception e) {
					// A failed or empty image field still adds null, so images keeps its position
					// in step with names.
					images.addElement(image); // null, same as above
				}
			}
			else {
				// "Blue,pres" adds value "pres" and a null image; with
				// "Red,temp,red.gif;Blue,pres" for color the values are "temp^o" and "pres".
				values.addElement(str.substring(i+1));
				images.addElement(null);
			}
		}
		return true;
	}

	protected boolean parseSpec(
		Applet applet, MediaTracker tracker,
		String param, int[] version)
	{
		// Pieces in order: type, control-rectangle spec, label spec, cell-text extras, default
		// name, and the name/value list.
		if (param == null) return false;

		String[] pieces = parseTokens(param, "|");

		if (pieces.length < 5) return false;

		int p = 0;
		String str = pieces[p++].trim();

		mask = 1073741824;
		if (str.equalsIgnoreCase("GROUP")) type = SAE_GROUP;
		else if (str.equalsIgnoreCase("SIZE")) type = SAE_SIZE;
		else if (str.equalsIgnoreCase("COLOR")) type = SAE_COLOR;
		else if (str.equalsIgnoreCase("CELLTEXT")) type = SAE_CELLTEXT;
		else return false;

		String specClientName;
		specClientName = pieces[p++].trim();

		String labelSpec = pieces[p++];

		// The toggle color is a hex RGB string; if it is missing or invalid, the blue default
		// stays.
		if (type == SAE_COLOR) {
			try {
				str = applet.getParameter("color.colorblind_toggle.color");
				toggleColor = new Color(Integer.parseInt(str, 16));
			} catch (Exception e) { }
		}

		// Cell text needs a color piece; a seventh piece is a checkbox flag, and any value other
		// than "t" or "true" disables the box.
		if (type == SAE_CELLTEXT) {
			if (pieces.length < 6) return false;
			if (pieces.length == 7) {
				str = pieces[p++].trim();
				if (!str.equalsIgnoreCase("t") & !str.equalsIgnoreCase("true"))
					checkEnabled = false;
			}
			cellColor = parseColor(pieces[p++].trim());
		}

		// p now points past any cell-text pieces, so the default name and name list land right for
		// every type.
		defaultName = pieces[p++].trim();

		if (!parseNameValues(pieces[p], tracker, (type == SAE_COLOR ? applet : null)))
			return false;
		if (Statics.INSTRUMENT) {
			System.out.println("DEBUG> names:values pairs");
			for (int c = 0; c < names.size(); c++)
				System.out.println(c + ":: " + names.elementAt(c) + ":" + values.elementAt(c));
		}

		// The rectangles come from the second piece: the control's bounds, then the label bounds
		// for color or the checkbox bounds for cell text.
		Rectangle bounds[] = parseRectangles(specClientName);
		if (bounds.length == 0) return false;

		// Color needs both control and label rectangles; a third is the range area, which also
		// starts clipBounds.
		if (type == SAE_COLOR) {
			if (!parseColorBarData(applet, version)) return false; //embedded
			if (bounds.length < 2) return false;
			this.bounds = bounds[0];
			labelBounds = bounds[1];
			if (labelBounds == null) return false;
			if (bounds.length == 3) {
				rangeBounds = bounds[2];
				clipBounds = new Rectangle(rangeBounds); //for ct_enum colorbars
			}
			updateRelColorState(defaultName);
		}
		else
			this.bounds = bounds[0];

		// A cell-text checkbox hit area only exists when exactly two rectangles are given.
		if (type == SAE_CELLTEXT && bounds.length == 2)
			checkBounds = bounds[1];

		if (this.bounds == null) return false;

		// A label spec that parses replaces the label rectangle from the bounds list.
		if (labelSpec.length() > 0) {
			Rectangle lbounds = parseLabel(labelSpec);
			if (lbounds != null)
				labelBounds = lbounds;
		}
		// The clip area joins the range area with the label, or is the label alone when no range
		// was given.
		if (labelBounds != null) {
			if (clipBounds.width != 0) {
				clipBounds.add(labelBounds);
			}
			else
				clipBounds = new Rectangle(labelBounds.x, labelBounds.y, labelBounds.width, labelBounds.height);
		}
		return true;
	}

	/**
	 * Returns null when the item maps to no value, so no message is sent.
	 */
	protected ChangeCategoryMessage categoryMessage(String item) {
		String group = null, size = null, color = null, celltext = null;

		// A null cell-text item skips the mapping, which leaves celltext null in the message; any
		// other null item maps to the default option's value.
		if(type != SAE_CELLTEXT || item != null) {
			item = getValue(item); //map from display name to group/size/... name
			if (item == null) return null;
		}

		// Only the field for this element's type is set; color is the fallback for SAE_COLOR.
		if (type == SAE_GROUP) group = item;
		else if (type == SAE_SIZE) size = item;
		else if (type == SAE_CELLTEXT) celltext = item;
		else color = item;

		return new ChangeCategoryMessage(group, size, color, celltext);
	}

	// LinkedControlCallback responds to linked-control commands;
	// an "LC_CMD:COLOR=<value>" command selects the matching color option
	public class LinkedControlCallback extends HCEventListener {
		/**
		 * Always the element that built this listener, which is the same object that action is
		 * called on.
		 */
		private SAE_GSCText owner = null;

		/**
		 * The constructor only stores the owner; the actual work happens in handleEvent.
		 */
		public LinkedControlCallback (SAE_GSCText owner)
		{
			super ();
			this.owner=owner;
			return;
		}


		@Override
		public void handleEvent (HCEvent hcevent)
		{
			if (Statics.INSTRUMENT) {
				System.out.println("Here I am in myCallbacks..............");
				System.out.println("received event from source: " + hcevent.getSource ()
				   		+ " id = " + Integer.toHexString (hcevent.getID ())
							+ " cmd = "+hcevent.getActionCommand ());
			}


			// Commands look like "TYPE:CONTROL=option", so "LC_CMD:COLOR=temp" gives type
			// "LC_CMD", control "COLOR" and option "temp".
			String cmd = hcevent.getActionCommand();

			String cmdType = null;
			String cmdControl = null;
			Object optionSelected = null;
			int cmdTypeIndx = cmd.indexOf(":");
			int cmdControlIndx = cmd.indexOf("=");

			// Parsed only when ':' comes after position 0 and '=' comes after ':'; other commands
			// are ignored.
			if (cmdTypeIndx > 0 && (cmdControlIndx > cmdTypeIndx) ) {
				cmdType = cmd.substring(0,cmdTypeIndx);
				cmdControl= cmd.substring(cmdTypeIndx+1, cmdControlIndx);
			}

			// Only COLOR linked-control commands are acted on, and only by a color element.
			if ( (cmdType != null) && cmdType.equals("LC_CMD")&&  
				 (cmdControl != null) && cmdControl.equals("COLOR") && 
				 (owner.type == SAE_COLOR)) {

				String lc_option = cmd.substring(cmdControlIndx+1, cmd.length());
				if (Statics.INSTRUMENT)
						System.out.println("GSC: Search for LINKED_CONTROLS found cmdType: " + cmdType
								+" control: "+cmdControl+" lc_option: "+lc_option);
				for (int i = 0; i < owner.names.size(); i++) {
					if (Statics.INSTRUMENT)
						System.out.println("Comparing values["+i+"] ... "+owner.values.elementAt(i));
					// The option is matched against the trimmed posted values, not the shown
					// names, and only the first match is used.
					if ( ((String)owner.values.elementAt(i)).trim().equals(lc_option.trim()) ) {
						if (Statics.INSTRUMENT)
							System.out.println("Linked Control: setting color option to "+ names.elementAt(i) +
										":"+ values.elementAt(i) );
						// set color select
						owner.combo.select(i);
						// After the option is selected, the change is posted just as if a user had
						// picked it.
						action(owner.applet, owner.combo,
									owner.combo.getSelectedItem());
						break;
					}
				}
			}


			return;
		}
	}

}
