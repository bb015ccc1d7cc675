/*
 * Provides a combo box that picks the category attribute for group trees, posts that choice as a
 * ChangeCategoryMessage and draws a legend for it. parseSpec reads the control spec and calls
 * parseColorBarData, which adds one entry to legends for each combo item, null where there is no
 * color bar, so legends, values and combo items share indexes. action builds the message from the
 * current selection, the colorblind flag and the selected legend. receivePOmessage sets
 * groupMatched and the legend's data range on tree updates, and paint reads both to choose between
 * a notice, an item image and the color bar.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.BlackboardMessage;
import postoffice.ChangeCategoryMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

/**
 * Category combo control for group style trees, containing nodes
 * of different types, with an optional color legend per category.
 */
public class SAE_GroupColor extends SAE_GSCText
{
    /** true if we have one or more legends to display in the control */
    boolean legendEnabled = true;
    /** whether a tree node type was matched with the vector of attribute names */
    boolean groupMatched = false;

    public SAE_GroupColor(SupportApplet sapplet, MediaTracker tracker, String param,
			  String value, int dimensions[])
    {
	// A null applet or spec leaves the control without a combo, and nothing is posted.
	if (sapplet == null || value == null) return;
	controlId = getSAEid();
	this.paramName = param;
	this.applet = sapplet;

	if (!parseSpec(sapplet, tracker, value, dimensions)) {
	    System.err.println("ERROR: SupportApplet: can't parse '"
			       + value + "'");
	    return;
	}
	// This must follow parseSpec, which fills names, defaultName and bounds.
	combo = addComboControl(sapplet, names, defaultName, bounds, false);
	// Posts the initial selection so listeners start from the default category.
	action(sapplet, combo, combo.getSelectedItem());
	if (legendEnabled) {
	    // announce the group color legend on the blackboard
	    String data[][] = new String[1][2];
	    // The single key/value row is posted only when parseColorBarData left legends enabled.
	    data[0][0] = "GP_COL_LGND";
	    data[0][1] = "T";
	    BlackboardMessage msg = new BlackboardMessage(data);
	    msg.SAEid = controlId;
	    PostOffice.post(msg, sapplet.getGroup());	
	}
    }

    public FastHashtable getState()
    {
	FastHashtable state = new FastHashtable(7);

	state.put("param", paramName.toLowerCase());
	state.put("comboval", (combo != null) ? combo.getSelectedItem() : null);
	
	// The colorblind flag and legend settings are saved only for type 4; other types keep just the
	// selection.
	if (type != 4) {
	    return state;
	}
	state.put("colorblind", colorblind ? "true" : "false");
	for (int ii = 0; ii < legends.size(); ii++) {
	    // Items shown as an image have no color bar, so their index gets no cbd keys.
	    if (getImage(combo.getItem(ii)) != null) continue;

	    ColorBar legend = (ColorBar) legends.elementAt(ii);

	    state.put("cbd" + (ii) + "_color_points", legend.columnName);

	    // Each label is followed by a comma and a null label becomes empty, so labels "low", null,
	    // "high" give "low,,high,".
	    StringBuffer tmp = new StringBuffer();
	    for (int jj = 0; jj < legend.labels.size(); jj++) {
		String label = (String) legend.labels.elementAt(jj);
		if (label == null) label = "";
		tmp.append(label).append(',');
	    }
	    state.put("cbd" + (ii) + "_labels", tmp.toString());
	}
	return state;
    }

    public String setState(FastHashtable prop) 
    {
	String param = (String) prop.get("param");
	String oldval = null;

	if (!paramName.equals(param)) return "Not Found";

	try {
	    String tmp = (String) prop.get("comboval");
	    oldval = tmp;
	    if (combo != null) combo.select(tmp);
	    tmp = (combo != null) ? combo.getSelectedItem() : null;
	    // If the saved item is not in the combo, another item stays selected and this throws into
	    // the error return; a missing comboval makes oldval null and ends there too.
	    if (!oldval.equals(tmp)) {
		throw new Exception();
	    }

	    tmp = (String) prop.get("colorblind");
	    if (tmp != null) colorblind = tmp.equals("true");

	    boolean done = false;
	    if (type == 4) {
		for (int ii = 0; ii < legends.size(); ii++) {
		    if (getImage(combo.getItem(ii)) != null) continue;

		    ColorBar legend = (ColorBar) legends.elementAt(ii);

		    tmp = (String) prop.get("cbd" + ii + "_color_points");
		    // Legend keys are read in index order, and the first missing color points key stops
		    // restoring, so later legends keep their settings.
		    if (tmp == null) {
			break;
		    }
		    done = true;
		    // editLevel gates restoring: above 0 the color points column is applied, and above 2
		    // the labels as well, one for each existing label slot.
		    if (editLevel > 0) {
			legend.columnName = tmp;

			String labels[] =
			    Statics.parseStrings((String) prop.get("cbd"
								   + ii
								   + "_labels"),
						 ',');
			if (editLevel > 2) {
			    for (int jj = 0; jj < legend.labels.size(); jj++) {
				legend.labels.setElementAt(labels[jj], jj);
			    }
			}
		    }

		    legend.colorScheme.init(legend.schemeName, 
					    legend.columnName, null, 
					    legend.noDataColor, 
					    legend.isEnum);
		}
	    }

	    /*** send a message into the Post Office.  Note that the "force"
		 argument is set iff color points were found in the state.  ***/
	    if (done) {
		// force sets override on the posted message, so restored color points take effect for
		// non-enum legends too.
		action(applet, combo, oldval, true);
	    } else 
		action(applet, combo, oldval);

	    return null;
	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return "Couldn't set value for " + param;
    }

    static public SupportAppletElement[] generateControls(SupportApplet applet, 
							  Object data, 
							  MediaTracker tracker)
    {
	FastVector sdis = new FastVector(5, 5);
	// Only the single "groupcolor" parameter is read, so the result holds zero or one control.
	String val = applet.getParameter("groupcolor");
	if (val != null)
	    sdis.addElement(new SAE_GroupColor(applet, tracker, "groupcolor", val, (int[])data));

	SupportAppletElement rval[] = new SupportAppletElement[0];
	if (sdis.size() > 0) {
	    rval = new SupportAppletElement[sdis.size()];
	    sdis.copyInto(rval);
	}
	return rval;
    }

    public boolean mouseIn(int xx, int yy) 
    {
	// The label area counts as clickable only when editing is allowed.
	return (toggleBounds != null && toggleBounds.inside(xx, yy)) 
	    || (editLevel > 0 && labelBounds.inside(xx, yy));
    }

    public boolean usesControl(Object obj) 
    {
	return (obj != null && obj == combo);
    }

    public void mouseUp(SupportApplet sapplet, int xx, int yy) 
    {
	if (toggleBounds != null && toggleBounds.inside(xx, yy)) {
	    // Flipping the flag re-posts the current selection so listeners get the new colorblind
	    // setting.
	    colorblind = !colorblind;
	    action(sapplet, combo, combo.getSelectedItem());
	} else if (!colorblind && editLevel > 0) {
	    ColorBar legend =
		(ColorBar) legends.elementAt(combo.getSelectedIndex());
	    // Enum legends are edited from the range area, continuous ones from the label area; a null
	    // legend opens no editor.
	    if (legend != null
		&& ((legend.isEnum && rangeBounds.inside(xx, yy))
		|| 
		(!legend.isEnum && labelBounds.inside(xx, yy)))) {
		popupEditor();
	    }
	}
    }

    public void action(SupportApplet sapplet, Object source, 
		       Object value, boolean force) 
    {
	ChangeCategoryMessage msg = null;
	// categoryMessage returns null for a name with no value, and then nothing is updated or
	// posted.
	if ((msg = categoryMessage((String) value)) != null) {
	    msg.colorblind = colorblind;
	    // The index check covers legends left empty when parseColorBarData failed.
	    if (combo.getSelectedIndex() < legends.size()) {
		ColorBar legend =
		    (ColorBar) legends.elementAt(combo.getSelectedIndex());
		if (legend != null) {
		    msg.m_enum = legend.isEnum;
		    msg.color_pts = legend.columnName;
		    // Enum legends always override; other legends only when forced, as from setState.
		    if (force || legend.isEnum) msg.override = true;
		}
	    }
	    if (labelBounds != null) {
		if (combo.getSelectedIndex() < legends.size()) {
		    ColorBar legend =
			(ColorBar) legends.elementAt(combo.getSelectedIndex());
		    if (legend != null) {
			legend.colorScheme.setColorblind(colorblind);
		    }
		}
		sapplet.repaint();
	    }
	} 

	if (msg != null) {
	    msg.SAEid = controlId;
	    PostOffice.post(msg, sapplet.getGroup());
	}
    }

    public void paint(Graphics g)
    {
	Color bg = g.getColor();

	if (labelText != null) {
	    drawLabel(g);
	}

	if (labelBounds != null && legendEnabled) {
	    // groupMatched is set by receivePOmessage, and until a matching update arrives this notice
	    // replaces the legend.
	    if (!groupMatched) {
		g.setColor(Color.black);
		g.drawString("Legend not applicable", labelBounds.x,
			     labelBounds.y + labelBounds.height - 3);
		return;
	    }
	    Image image = getImage(combo.getSelectedItem());
	    if (image != null) {
		// erase the toggle, if present
		g.setColor(bg);
		g.fillRect(toggleBounds.x, toggleBounds.y, 
			   toggleBounds.width + 1, toggleBounds.height + 1);
		// Moving the toggle to an empty rectangle makes mouseIn and mouseUp ignore it while an
		// image legend is shown.
		toggleBounds.setBounds(-1, -1, 0, 0);
		paintItemImage(g, labelBounds, image);
	    } else if (legends.size() > 0 &&
		       combo.getSelectedIndex() < legends.size()) {
		ColorBar legend =
		    (ColorBar) legends.elementAt(combo.getSelectedIndex());
		if (legend != null) {
		    g.setFont(font);
		    legend.draw(g, labelBounds, rangeBounds, clipBounds, 
				labelColor, colorblind, toggleBounds, 
				enabled, toggleColor);
		}
	    }
	}
    }

    public boolean subscribesTo(int msgType) 
    {
	// The only message code accepted; receivePOmessage casts every message it gets to
	// HCUpdateMessage.
	return (msgType == 67109888);
    }

    //-------------------------------------------------------------//
    /* checks whether the selected attribute exists in one of the  */
    /* displayed group types; if so, picks up the group color      */
    /* range for the legend.                                       */
    //-------------------------------------------------------------//
    public boolean receivePOmessage(HoneycombAppletMessage msg) throws Exception
    {
	if (!legendEnabled) return false;
	NodeInterface rootNode =
	    ((HCUpdateMessage)msg).hcdi.getDisplayRoot();
	
	groupMatched = false;
	String hier_attrib = 
	    (String)values.elementAt(combo.getSelectedIndex());
	// Only values with a '^' after the first character name a group attribute; for "weight^x" the
	// attribute is "weight". Any other value leaves groupMatched false.
	if (hier_attrib.indexOf('^') > 0) {
	    hier_attrib = 
		hier_attrib.substring(0, hier_attrib.indexOf('^'));
	    // Walks down the first-child chain while nodes are groups, testing each group type until
	    // one defines the attribute or a leaf is reached.
	    while (rootNode.isGroup()) {
		String subtype = rootNode.getGroupDefName();
		// a non-null data type means the attribute exists for this group type
		if 	(((HCUpdateMessage)msg)
			 .hcdi.getDataType(hier_attrib, subtype) != null) {
		    groupMatched = true;
		    break;
		}
		if (rootNode.getChildren().length == 0) break;
		rootNode = rootNode.getChildren()[0];
	    }
	}
	
	// The repaint lets paint show the not-applicable notice.
	if (!groupMatched) {
	    applet.repaint();
	    return false;
	}

	((HCUpdateMessage)msg).hcdi.getRoot();
	double[] rng = ((HCUpdateMessage)msg).hcdi.getGroupColorRange();

	// Negative infinity at either end means no range, and the legend keeps its previous scale.
	if (rng[0] != Double.NEGATIVE_INFINITY
	    && rng[1] != Double.NEGATIVE_INFINITY) {
	    ColorBar legend =
		(ColorBar) legends.elementAt(combo.getSelectedIndex());
	    if (legend != null) {
		legend.scaleMin = rng[0];
		legend.scaleMax = rng[1];
		legend.colorScheme.setDataRange(rng, null, null);
	    }
	}
	return true;
    }

    protected boolean parseColorBarData(Applet sapplet, int dimensions[])
    {
	try
	    {
		font = new Font("SansSerif", Font.PLAIN, 10);
		try {
		    // A missing or non-numeric edit level keeps the current editLevel.
		    editLevel = 
			Integer.parseInt(sapplet.getParameter
					 ("groupcolor.edit_level").trim());
		} catch (Exception ignx) {}

		for (int ii = 0; ii < names.size(); ii++) {
		    // These aggregate values get a null slot so that later legends stay aligned with combo
		    // indexes.
		    if (((String) values.elementAt(ii))
			.equalsIgnoreCase("SUM")
			|| 
			((String) values.elementAt(ii))
			.equalsIgnoreCase("WEIGHTED_AVERAGE")) {
			legends.addElement(null);
			continue;
		    } 

		    String colorstr = null;
		    String name[] = parseNCIname((String) values.elementAt(ii));
		    // Without a name part, the group defaults supply the legend and range; otherwise both
		    // are looked up under "color.legend." and "color.range." plus that name.
		    if (name[1] == null) {
			colorstr = 
			    FieldApplet.parseVersion(dimensions,
						     4.0,
						     "groupcolor.legend.default",
						     new Integer(ii),
						     sapplet);
			
			name[1] = sapplet.getParameter("groupcolor.range.default");
		    } else {
			colorstr = 
			    FieldApplet.parseVersion(dimensions, 
						     4.0, 
						     "color.legend." +
						     name[1],
						     new Integer(ii),
						     sapplet);
			name[1] = sapplet.getParameter("color.range." + name[1]);
		    }

		    // Without both a legend and a range the slot is null, and the warning appears only
		    // when no image covers the item either.
		    if (name[1] == null || colorstr == null) {
			legends.addElement(null);
			if (ii >= images.size() || images.elementAt(ii) == null) {
			    System.err.println
				("WARNING: no image or legend definition "
				 + "specified for '" + values.elementAt(ii) + "'");
			} 
		    } else {
			if (ii < images.size() && images.elementAt(ii) != null) {
			    // unlikely, but not consistent.
			    legends.addElement(null);
			    System.err.println
				("WARNING: image legend specified for "
				 + "'" + values.elementAt(ii) + "'; "
				 + "legend def will be ignored");
			} else {
			    legends.addElement(new ColorBar(font, name, colorstr,
							    ((String) values.elementAt(ii)) + "^r",
							    sapplet));
			}
		    }
		}
	    } catch (Exception j) {
		// Any failure turns all legends off and clears them, yet the method still returns true, so
		// the control is built without a legend.
		System.out.println("WARNING: can't parse NCI in group colorbar definition;"
				   + " assuming there is no legend");
		legendEnabled = false;
		editLevel = 0;
		legends.removeAllElements();
	    }

	return true;
    }

    /** parses the control spec */
    protected boolean parseSpec(Applet sapplet, MediaTracker tracker,
				String value,     // param value
				int dimensions[]) // version info
    {
	if (value == null) return false;

	// Expected parts are bounds, label, default item name, then the name/value list; fewer than
	// four rejects the spec.
	String parts[] = parseTokens(value, "|");
	if (parts.length < 4) return false;

	int index = 0;
	mask = 1073741824;
	type = 16;
	String bnds = parts[index++].trim();
	String label = parts[index++];

	try {
	    // The toggle color is read as a hex integer; a missing or bad value keeps toggleColor
	    // unchanged.
	    toggleColor = new Color(Integer.parseInt
				    (sapplet.getParameter
				     ("groupcolor.colorblind"), 16));
	} catch (Exception ignore) { }

	defaultName = parts[index++].trim();
	if (!parseNameValues(parts[index], tracker, sapplet)) return false;

	// The bounds list holds the combo bounds first, the legend area second and an optional range
	// area third.
	Rectangle blist[] = parseRectangles(bnds);
	if (blist.length == 0) return false;

	if (!parseColorBarData(sapplet, dimensions)) return false;
		
	if (blist.length < 1) return false;

	bounds = blist[0];
	// The legend area is required only while legends are enabled, so parseColorBarData must run
	// before this line.
	labelBounds = (legendEnabled ? blist[1] : null);
	if (labelBounds == null && legendEnabled) return false;

	// With a range area, clipBounds starts as a copy of it and is grown to take in the label area,
	// so range (0,0,10,10) and label (20,0,10,10) give a clip of (0,0,30,10).
	if (blist.length == 3) {
	    rangeBounds = blist[2];
	    clipBounds = new Rectangle(rangeBounds);
	}

	if (bounds == null) return false;
	if (label.length() > 0) parseLabel(label);

	if (labelBounds != null) {
	    if (clipBounds.width != 0)
		clipBounds.add(labelBounds);
	    else 
		clipBounds =
		    new Rectangle(labelBounds.x, labelBounds.y,
				  labelBounds.width, labelBounds.height);
	}

	return true;
    }

    /** get a ChangeCategoryMessage for the specified object name */
    protected ChangeCategoryMessage categoryMessage(String srcName) 
    {
	// getValue maps the display name to its value; a null result means no message.
	srcName = getValue(srcName);
	if (srcName == null) return null;
	ChangeCategoryMessage msg =
	    new ChangeCategoryMessage(null, null, 
				      srcName, null);
	msg.setMessageCode(0x40000000 | 0x10);
	return msg;
    }
}
