/*
 * Builds one filter or indicator control from a pipe-separated spec string, pairs its AWT widget
 * with an enabling checkbox, and turns the user's selections into BasicFilter arrays posted
 * through the PostOffice. generateControls reads the numbered "indicatorN" and "filterN" specs and
 * constructs one element for each. Each constructor runs parseSpec, which fills controlType, the
 * bounds rectangles, filterTable, names and images, before the widget is built. Widget events
 * reach action, keyUp or mouseUp, which call getFilterObject and then getFilter once per selected
 * name; postMessage wraps the result in a FilterMessage or a SetIndicatorMessage. For
 * AUTO_ENUM_LIST specs the option list comes from the data interface's enumerations and is
 * refreshed by NotifyMessage and updateDynamicEnumOptions; getState and setState save and restore
 * the checkbox and the selection as a hashtable.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.TextField;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.NotifyMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

public class SAE_FilterIndicator extends SupportAppletElement {
    // supported message types
    int messageType;
    
    // automatic enum message subscription
    int subscriptionMask = 67108866;
    /**
     * One of the FILTER_* constants, set by parseSpec from the type token; it picks the widget
     * built in the constructor and how getState, setState and getFilterObject read that widget.
     */
    int controlType;

    // control/display stuff
    SupportApplet applet = null;
    /**
     * Set before parseSpec runs, because parseFilterSpec looks up each attribute's data type
     * through it to decide how to parse values.
     */
    HCDataInterface dataInterface = null;
    /**
     * The widget built by the constructor; usesControl, keyUp and action compare event sources
     * against it by identity.
     */
    Component control = null;
    /**
     * The enable toggle: while it is unchecked, indicatorMessage drops the filter and
     * getSelectedValues returns null.
     */
    Checkbox checkbox;

    /**
     * Maps each filter's descriptive label, or the single key "AUTO_ENUM_LIST", to its DataSpec;
     * created on first use by setupAutoEnums or parseFilterSpec.
     */
    FastHashtable filterTable;
    /**
     * Descriptive labels in spec order, or enumeration values in auto-enum mode; getImage relies
     * on names index i matching images index i.
     */
    FastVector names = new FastVector(15,10);
    FastVector filterValues = new FastVector(15,10);

    /**
     * Indicator images loaded alongside names; a failed load adds null so the indexes stay
     * aligned.
     */
    FastVector images = new FastVector(15, 10);

    /**
     * Initial selection for auto-enum lists on their first NotifyMessage, and the initial TEXT
     * content unless it is "NODATA".
     */
    String defaultValue;
    Color color;
    /**
     * Suffix after the first dot of the spec name; elements sharing it share one CheckboxGroup
     * kept in applet.settings, so only one of their checkboxes can be on.
     */
    String groupName;
    
    // postoffice filter message stuff
    String filterGroup;
    /**
     * Text after the dot in the filtergroup part, or null when there is no dot.
     */
    String filterSubgroup = null;
    /**
     * Set to "OR" or "AND" only for multi-select lists and null otherwise; both message types
     * carry it.
     */
    String combineMode = null;

    // Set Indicator message stuff
    boolean isIndicator;

    /**
     * Parsed from the spec: true only when that part is "T" in any case.
     */
    boolean initialState = true;
    boolean multiSelect = false;
    /**
     * True when the filter list part starts with AUTO_ENUM_LIST; options then come from the data
     * interface instead of the spec.
     */
    boolean autoEnum = false;

    /**
     * Location code from getIndicatorLocation, one of 1 to 5.
     */
    int indicatorLocation;

    /**
     * Rectangle the main control is placed in; parseSpec may swap or move it when the spec gives
     * two rectangles.
     */
    Rectangle bounds = null;
    Rectangle labelBounds = null;		// for lists (to make label bounds)
    /**
     * Area tested by mouseIn; the text, combo and list two-rectangle layouts clear it, so mouseIn
     * is false for them.
     */
    Rectangle sizeBounds = null;
    /**
     * Set from the label part by parseLabel; paint resizes it to the last drawn image.
     */
    Rectangle imageBounds = null;

    /**
     * Last text posted by keyUp, so keys that leave the trimmed text unchanged post nothing.
     */
    String lastText = "";
    String enumSource = "";


    // filter types
    public final static int 
    FILTER_STATIC	= 1,
    FILTER_COMBO	= 2,
    FILTER_TEXT		= 3,
    FILTER_LIST		= 4,
    FILTER_ADVCOMBO     = 5;

    protected SAE_FilterIndicator() {}

    /**
     * Returns early, leaving control and checkbox null, when applet or spec is null or parseSpec
     * reports an error; parseSpec must run first because it supplies controlType, bounds and the
     * option lists the widget is built from.
     */
    public SAE_FilterIndicator(SupportApplet applet, MediaTracker t, String name, String spec, boolean isIndicator) {
        String s;

        if(applet == null || spec == null)
	    return;

        dataInterface = applet.getHCDataInterface();
        controlId = getSAEid();
        paramName = name;
        this.applet = applet;
        this.isIndicator = isIndicator;
        // parseSpec returns null on success or an error text, which is printed with the parameter
        // name.
        if((s = parseSpec(applet, t, spec)) != null) {
            System.err.println("ERROR: SupportApplet: " + paramName + ": " + s);
            return;
    	}

	// build/configure controls
        if(controlType == FILTER_COMBO)
            control = addComboControl(applet, names, defaultValue, bounds, autoEnum);

        else if(controlType == FILTER_ADVCOMBO)
	    control = addAdvComboControl(applet, names, defaultValue, bounds, autoEnum);

        else if(controlType == FILTER_LIST) {
            control = addListControl(applet, names, defaultValue, bounds, multiSelect);
    	}
        else if(controlType == FILTER_TEXT)
            control = addTextFieldControl(applet, enumSource, bounds);

        else if(controlType == FILTER_STATIC) {
            // STATIC has no options to show, so it gets an empty zero-sized Label at the bounds
            // origin; its filter always comes from names[0].
            control = new Label();
            control.setBounds(bounds.x, bounds.y, 0, 0);
    	}

        CheckboxGroup cbg = null;
        if(groupName != null) {
            // The first element naming a group creates the CheckboxGroup and stores it in
            // applet.settings; later elements with the same name reuse it.
            cbg = (CheckboxGroup) applet.settings.get(groupName);
            if(cbg == null) {
                cbg = new CheckboxGroup();
                applet.settings.put(groupName, cbg);
            }
        }

        // With a separate label rectangle the checkbox goes there alone; otherwise it shares
        // bounds and is handed the control.
        checkbox = addCheckControl(applet, color, initialState,
				(labelBounds == null) ? bounds :
				labelBounds,
				(labelBounds == null) ? control : null, cbg);

        // An initially checked non-auto-enum element posts its filter at once; auto-enum elements
        // wait until a NotifyMessage has filled their options.
        if(!autoEnum && checkbox.getState() == true) action(applet, checkbox, null);
    }
    
    /**
     * Records the lower-cased parameter name, the checkbox state as "true" or "false", and the
     * current value; STATIC adds no value entry.
     */
    public FastHashtable getState() {
        // build state vector, display changed fields...
        FastHashtable ht = new FastHashtable(7);

        ht.put("param", paramName.toLowerCase());
        ht.put("checkstate", checkbox.getState() ? "true" : "false");

        switch(controlType) {
        case FILTER_TEXT:
            ht.put("value", ((TextField)control).getText().trim());
            break;

        case FILTER_COMBO:
            ht.put("value", ((Choice)control).getSelectedItem());
            break;

        case FILTER_LIST:
            if(((List)control).isMultipleMode() == true) {
                // A multi-mode list stores a String[] and a single-mode list a String; setState
                // accepts either shape.
                ht.put("value", ((List)control).getSelectedItems());
            }
            else {
                ht.put("value", ((List)control).getSelectedItem());
            }
            break;

	case FILTER_ADVCOMBO:
            ht.put("value", ((AdvChoice)control).getSelectedItem());
	    break;
	}
        
        return(ht);
    }

    /**
     * Returns null on success, "Not Found" when the hashtable is for another parameter, and a
     * readable failure message when any step throws, such as a missing checkstate.
     */
    public String setState(FastHashtable ht) {
        // get the values...

        String name = (String)ht.get("param");
        String lme = null;

        if(!paramName.equals(name)) return("Not Found");

        try {
            String state = (String)ht.get("checkstate");
            // A missing "checkstate" entry makes state null, and the NullPointerException is
            // turned into the failure message below.
            checkbox.setState(state.equals("true") == true);

            Object val = ht.get("value");

            switch(controlType) {
            case FILTER_TEXT:
                ((TextField)control).setText((String)val);
                break;

            case FILTER_COMBO:
                ((Choice)control).select((String)val);
                // select leaves the old selection when the item is absent, so comparing with the
                // selected item detects a missing value and throws into the failure path.
                if(((String)val).equals(((Choice)control).getSelectedItem()) == false)
                    throw(new Exception());
                break;

            case FILTER_ADVCOMBO:
                ((AdvChoice)control).select((String)val);
                if(((String)val).equals(((AdvChoice)control).getSelectedItem()) == false)
                    throw(new Exception());
                break;

            case FILTER_LIST:
                // Clears the list first so only the restored values end up selected; a null value
                // leaves nothing selected.
                deselectAll((List)control);

                if(val == null) break;

                String vals[];
                if(val instanceof String) {
                    vals = new String[1];
                    vals[0] = (String)val;
                }
                else
                    vals = (String[])val;
		
                int cnt = ((List)control).getItemCount();

                // Each saved value selects the first list item equal to it; values with no match
                // select nothing.
                for(int i=0; i < vals.length; i++) {
                    for(int j=0; j < cnt; j++) {
                        if(((List)control).getItem(j).equals(vals[i]) == true) {
                            ((List)control).select(j);
                            break;
                        }
                    }
                }

                if(((List)control).getSelectedIndexes().length != vals.length)
                    lme = "couldn't find all items";

                break;
            }
            
            // Posts the restored state exactly as a user change on the checkbox would.
            action(applet, checkbox, null);
        }
        catch(Exception e) {
            String failStr = "Unable to set state for ";
            if(isIndicator == true)
                failStr += "indicator '";
            else
                failStr += "filter '";

            // labelText, when set, names the control in the message instead of the parameter name.
            if(labelText == null)
                failStr += name;
            else
                failStr += labelText;
            
            failStr += "'";
            if(lme != null) failStr += ": " + lme;
            return(failStr);
        }
        
        return(null);
    }

    /**
     * Scans indicator1, indicator2 and so on until parseVersion returns null, then filter1,
     * filter2 and so on, so numbering must be contiguous: a gap ends the scan. Indicators come
     * first in the result, and elements whose spec failed to parse are still added.
     */
    public static SupportAppletElement[] generateControls(SupportApplet applet, Object params, MediaTracker tracker) {
        FastVector filters = new FastVector(5,5);

        int indicatorNum = 1;
        String spec;
        while((spec = FieldApplet.parseVersion((int[])params, 4.0, "indicator" + indicatorNum, null, applet)) != null) {
            filters.addElement(new SAE_FilterIndicator(applet, tracker, "indicator" + indicatorNum, spec, true));
            indicatorNum++;
        }

        int filterNum = 1;
        while((spec = FieldApplet.parseVersion((int[])params, 4.0, "filter" + filterNum, null, applet)) != null) {
            filters.addElement(new SAE_FilterIndicator(applet, tracker, "filter" + filterNum, spec, false));
            filterNum++;
        }

        // Returns an empty array, not null, when no spec was found.
        SupportAppletElement fs[] = new SupportAppletElement[0];
        if(filters.size() > 0) {
            fs = new SupportAppletElement[filters.size()];
            filters.copyInto(fs);
	}

	return(fs);
    }

    //
    // implementation of SupportAppletElement interface
    //
    public boolean subscribesTo(int mask) {
	// True only for auto-enum elements and only when mask contains every bit of subscriptionMask;
	// for example mask 0 gives false.
	return((autoEnum == true) && ((mask & subscriptionMask) == subscriptionMask));
    }
    public int getSubscriptions() {
	return(subscriptionMask);
    }

    //
    // when sub-groups change, these must be manually restored
    //
    public void updateDynamicEnumOptions(HashMap h, boolean preserveSelection) {

	// Auto-enum only. A non-empty map h restricts options to the enumerations matching it and
	// leaves names alone; a null or empty map rebuilds names from the full enumeration list.
	if(autoEnum == false)
	    return;
	
	DataSpec ds =(DataSpec)filterTable.get("AUTO_ENUM_LIST");
	DataTypeInterface dti = dataInterface.getDataType(ds.label);
        String[] dat = dti.getEnumerations();

	// Without preserveSelection the checkbox is cleared, so no filter stays active over a changed
	// option list.
	if(preserveSelection == false) checkbox.setState(false);

        if(h != null  &&  h.size() > 0) { 
            String[] optionsSG = dataInterface.getEnumerations(ds.label, h);
            FastVector filV = new FastVector(15,10);
            int i;
            for (i=0; i < optionsSG.length; i++) 
                filV.addElement(optionsSG[i]);
            // The four-argument updateListValues is used when the selection is discarded; the
            // five-argument form with a null selection is used to keep it.
            if (preserveSelection == false) 
                updateListValues(applet, control, filV, multiSelect);
            else
                updateListValues(applet, control, filV, null, multiSelect);
        }
        else {
            names.removeAllElements();
            for(int i=0; i < dat.length; i++) {
                names.addElement(dat[i]);
            }
            if(preserveSelection == false) 
                updateListValues(applet, control, names, multiSelect);
            else
                updateListValues(applet, control, names, null, multiSelect);
        }
    }

    /**
     * Null, not an empty list, while the checkbox is off.
     */
    public ArrayList getSelectedValues() {
	if ( checkbox.getState() == false ) 
	    return null;
	else
	    return getSelectedValues(control);
    }
    public String getSpecName() {
	if(autoEnum==false) 
	    return null;
	DataSpec ds =(DataSpec)filterTable.get("AUTO_ENUM_LIST");
	return(ds.label);
    }

    /**
     * Always clears the checkbox. It shows all enumerations when the visible-leaf set is null or
     * as large as the leaf array, otherwise only the visible enumerations; names is rewritten only
     * in the first case, so restoreEnumOptions can later bring back the full list.
     */
    public void updateDynamicEnumOptions() {
	if(autoEnum == false)
	    return;
	
	DataSpec ds =(DataSpec)filterTable.get("AUTO_ENUM_LIST");
	DataTypeInterface dti = dataInterface.getDataType(ds.label);
        String[] dat = dti.getEnumerations();

	checkbox.setState(false);

	if(dataInterface.getVisibleLeaves() == null  ||
	   dataInterface.getLeafArray().length ==
	   dataInterface.getVisibleLeaves().size()) {
	    // all leaves present
	    names.removeAllElements();
	    for(int i=0; i < dat.length; i++) {
                names.addElement(dat[i]);
            }
            updateListValues(applet, control, names, multiSelect);
	}
	else {
	    // just those in current subGroup
	    String[] optionsSG = dataInterface.getVisibleEnumerations(ds.label);
            FastVector filV = new FastVector(15,10);
            int i;
            for (i=0; i < optionsSG.length; i++) 
                filV.addElement(optionsSG[i]);
            updateListValues(applet, control, filV, multiSelect);
	}
    }

    /**
     * True for an auto-enum element whose options have not been filled by a NotifyMessage yet.
     */
    public boolean setInitial() {
	return((autoEnum == true) && (names.size() == 0));
    }
    public void restoreEnumOptions() {
	if(autoEnum == false)
	    return;

	// Reloads the full names list into the control, undoing a visible-subgroup reduction made by
	// updateDynamicEnumOptions.
	updateListValues(applet, control, names, multiSelect);
    }

    public boolean mouseIn(int x, int y) {
	return((sizeBounds == null) ? false : sizeBounds.inside(x, y));
    }
    public boolean usesControl(Object o) {
	// Matches by identity on either the widget or its checkbox; null never matches.
	return((o == null) ? false :
	       ((o == control || o == checkbox) ?  true : false));
    }

    public FastVector getNames() {
        return(names);
    }

    public Component getPrimaryControl() {
	return(control);
    }

    /**
     * Handles NotifyMessage only, replacing names with the enumerations of the AUTO_ENUM_LIST
     * attribute from the message's data interface; it returns false in every case so the message
     * keeps travelling.
     */
    public boolean receivePOmessage(HoneycombAppletMessage theMessage) throws Exception {
        if(theMessage instanceof NotifyMessage) {  // notify message

            HCDataInterface hcdi = ((NotifyMessage)theMessage).hcdi;
            DataSpec ds = (DataSpec)filterTable.get("AUTO_ENUM_LIST");
            DataTypeInterface dti = hcdi.getDataType(ds.label);
            String[] dat = dti.getEnumerations();
            if(dat == null) {
                System.err.println("ERROR: " + ds.label + " is not an enumeration");
                return(false);
            }
            boolean restoreState = false;
            // Names being empty means this is the first fill, so the default value is selected and
            // posted through action; later fills keep whatever the user had selected.
            if(autoEnum == true && names.size() == 0)
                restoreState = true;

            names.removeAllElements();

            for(int i=0; i < dat.length; i++) {
                names.addElement(dat[i]);
            }

            if(restoreState == true) {
                updateListValues(applet, control, names, defaultValue, multiSelect);
                action(applet, checkbox, null);
            }
            else {
                updateListValues(applet, control, names, null, multiSelect); // let state be preserved
            }

            return false;  // default to letting notify messages be passed on
        }

	return false;
    }

    // Synchronize GUI w/ text field change...
    public void keyUp(SupportApplet applet, Object o, int key) {
        // Ignores key events from other components, and only TEXT controls react.
        if(o != control) return;

        if(controlType == FILTER_TEXT) {
            // A backspace while the checkbox is off is ignored, so deleting text never switches
            // the filter on.
            if(checkbox.getState() == false && key == '\b')
                return;

	    String text = ((TextField)o).getText().trim();

	    if(text.equals(lastText) == true)
		return;

            BasicFilter[] filter = null;
            if(text.length() > 0) {
                filter = getFilterObject();
            }

            // Empty text posts a null filter and clears the checkbox; any other text checks it and
            // posts a fresh HASTEXT filter.
            checkbox.setState(text.length() > 0);
            postMessage(filter, null);
	    lastText = text;
        }
    }

    public void mouseUp(SupportApplet applet, int x, int y) { // for "labels"
        // Clicking the label area toggles the checkbox and posts the result like a checkbox click.
        checkbox.setState(!checkbox.getState());
        action(applet, checkbox, null);
    }

    // Synchronize GUI w/ option change...
    public void action(SupportApplet applet, Object notOrig, Object arg) {
        BasicFilter[] filter;

        // Choosing the deselect-all entry in a multi-select list clears both the list and the
        // checkbox and posts a null filter.
        if(notOrig == control  &&  notOrig instanceof List  &&  multiSelect == true  &&
           applet.deselectAllText.equals(arg) == true) {
	    checkbox.setState(false);
            deselectAll((List)control);
            postMessage(null, null);
	}
        else if(notOrig == control) {
            // Any other selection in the control turns the checkbox on and posts the selection,
            // passing the event argument as the chosen item.
            checkbox.setState(true);
            filter = getFilterObject();
            postMessage(filter, (String)arg);
        }
        else if(notOrig == checkbox) {
            // A checkbox click posts the filter when turned on and a null filter when turned off.
            filter = null;
	    if(checkbox.getState() == true)
                filter = getFilterObject();
            postMessage(filter, null);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);

        // Only elements with an image rectangle from the label part draw an image here.
        if(imageBounds != null) {
            Image im = null;

            // If a choice is selected, then use its image instead of
            // user-defined image...  Not if list (multiple currently selected)
            // or text field, etc.
            if(control instanceof Choice && autoEnum == false) {
                // Choice and AdvChoice controls show the image of the selected entry; auto-enum
                // elements, lists and text fields show the first image.
                im = getImage(((Choice)control).getSelectedItem());
            }
            else if(control instanceof AdvChoice && autoEnum == false) 
                im = getImage(((AdvChoice)control).getSelectedItem());

            else if(images.size() > 0)
                im = (Image)images.elementAt(0);

            if(im != null) {
                paintItemImage(g, imageBounds, im);
                // Stores the drawn image's size in imageBounds, so the next paint clears exactly
                // the area the last image covered.
                imageBounds.width = im.getWidth(null);
                imageBounds.height = im.getHeight(null);
            }
        }
    }

    protected void postMessage(BasicFilter[] b, String choice) {
        HoneycombAppletMessage hcam = null;

        // Per the comment, this value means set indicator; the repaint refreshes the indicator
        // image for the new choice.
        if(messageType == 536870912) { // set indicator
            hcam = indicatorMessage(b, choice);
            if(imageBounds != null) applet.repaint();
        }
        else if(messageType == 268435456) { // filter group
            hcam = new FilterMessage(b, filterGroup, filterSubgroup, combineMode,
				     applet.getID(), paramName);
        }

        // hcam stays null when messageType is neither value, and then nothing is posted; SAEid
        // tags the message with this element's id.
        if(hcam != null) {
            hcam.SAEid = controlId;
            PostOffice.post(hcam, applet.getGroup());
        }
        
        return;
    }

    protected void paintItemImage(Graphics g, Rectangle r, Image i) {
        // A copy of the Graphics is clipped, so the background repaint is limited to r while the
        // original g stays unclipped for the image.
        Graphics ig = g.create();
        
        ig.clipRect(r.x, r.y, r.width, r.height);

        // The background image is drawn at the component origin, so the clip shows the part of it
        // that lies under r.
        if(backgroundImage != null)
            ig.drawImage(backgroundImage, 0, 0, null);
        else {
            // Clear background with color instead of image
            ig.clearRect(r.x, r.y, r.width, r.height);
        }

        ig.dispose();
        ig = null;
        g.drawImage(i, r.x, r.y, null);
    }

    /**
     * Finds findName in names by linear search and returns the image at the same index; null when
     * there are no images or no match.
     */
    protected Image getImage(String findName) {
        Image im = null;

        if(images.size() > 0) {
            for(int i=0; i < names.size(); i++) {
                if(((String)names.elementAt(i)).equals(findName)) {
                    im = (Image)images.elementAt(i);
                    break;
                }
            }
        }

        return(im);
    }
                

    // Location/constraint enums
    protected int getIndicatorLocation(String s) {
        // Case-insensitive codes map to 1 to 5; anything else gives 2, the same as "TR".
        if(s.equalsIgnoreCase("TL"))
	    return 1;
        else if(s.equalsIgnoreCase("TR"))
	    return 2;
        else if(s.equalsIgnoreCase("CT"))
	    return 3;
        else if(s.equalsIgnoreCase("BL"))
	    return 4;
        else if(s.equalsIgnoreCase("BR"))
	    return 5;

        return(2);
    }

    protected BasicFilter[] getFilterObject() {
        String item = null;
	String[] items = null;
        BasicFilter[] filter = null;
        
        // Only the filter-group and set-indicator message types build filters; anything else
        // yields null.
        if(messageType != 268435456 &&
           messageType != 536870912) return(null);

        // STATIC and TEXT always build from the first filter spec's label; for TEXT the typed text
        // is read later inside getFilter.
        if(controlType == FILTER_STATIC || controlType == FILTER_TEXT)
            item = (String)names.elementAt(0);
        else if(controlType == FILTER_COMBO)
            item = ((Choice)control).getSelectedItem();
	else if(controlType == FILTER_ADVCOMBO)
	    item = ((AdvChoice)control).getSelectedItem();
        else if(controlType == FILTER_LIST) {
            // AWT List returns null from getSelectedItem when no item or several items are
            // selected, so the multi-selection array is read only then.
            item = ((List)control).getSelectedItem();
            if(item == null)
                items = ((List)control).getSelectedItems();
        }

        if(items != null &&  items.length > 0) {
            checkbox.enable();

            // One filter per selected item, in selection order; an entry is null when getFilter
            // could not build it.
            filter = new BasicFilter[items.length];
            for(int i=0; i < items.length; i++) {
                filter[i] = getFilter(items[i]);
            }
        }
        else if(item != null) {
            checkbox.enable();
            filter = new BasicFilter[1];
            filter[0] = getFilter(item);
        }
        else
            checkbox.setState(false);

        return(filter);
    }

    /**
     * Auto-enum elements share the one AUTO_ENUM_LIST spec and use the item itself as the value;
     * others look up the spec by descriptive label. A missing spec or a NULLFILTER spec, whose
     * label is null, gives null.
     */
    protected BasicFilter getFilter(String items) {
        BasicFilter filter = null;
        DataSpec ds;

        if(autoEnum == true)
            ds = (DataSpec)filterTable.get("AUTO_ENUM_LIST");
        else
            ds = (DataSpec)filterTable.get(items);

        if(ds == null) return(null);
        if(ds.label == null) return(null);
	String[] attrs = new String[1];
	attrs[0] = ds.label;

        try {
            switch(ds.kind) {
            case 0: // EQ
                // EQ takes the enumerated value for auto-enum, the first option string when the
                // value did not parse as a number (stored null), and the numeric value otherwise.
                if (autoEnum == true)
                    filter = new BasicFilter(ds.enabled, ds.kind, attrs, items,
					     null);
                else if(ds.values[0] == null) {
                    filter = new BasicFilter(ds.enabled, ds.kind, attrs,
					     ds.options[0], null);
                }
                else 
                    filter = new BasicFilter(ds.enabled, ds.kind, attrs, ds.values[0], null);
                break;
            case 1: // LT
            case 2: // LTE
            case 6: // BITTEST
                // These compare against the first value; when ds.values is null the exception is
                // caught below, printed, and null is returned.
                filter = new BasicFilter(ds.enabled, ds.kind, attrs, ds.values[0], null);
                break;
            case 4: // BOOL
                filter = new BasicFilter(ds.enabled, ds.kind, attrs, null, null);
                break;
            case 5: // SET
                filter = new BasicFilter(ds.enabled, ds.kind, attrs, ds.values, ds.options);
                break;
            case 8: // ()
            case 9: // (]
            case 10: // [)
            case 11: // []
		// Range kinds need a lower and an upper value, so fewer than two gives no filter.
		if(ds.values.length < 2) return(null);
                filter = new BasicFilter(ds.enabled, ds.kind, attrs, ds.values[0],
					 ds.values[1]);
                break;
            case 12: // NO_VALUE
                filter = new BasicFilter(ds.enabled, ds.kind, attrs, null, null);
                break;
            case 7: { // HASTEXT
                // For a TEXT control the typed text is the search expression, otherwise the spec's
                // attribute label; it is lower-cased and parsed into a SearchTree, and a parse
                // failure or empty text yields null.
                String text = ds.label;
                if(controlType == FILTER_TEXT)
                    text = ((TextField)control).getText().trim();
                if(text.length() == 0) return(null);
 		SearchTree st;
 		try {
 		    st = SearchTree.parse(text.toLowerCase());
 		}
 		catch(Exception e) {
 		    return(null);
 		}
                // HASTEXT passes the spec's option strings in place of the single attribute array.
                filter = new BasicFilter(ds.enabled, ds.kind, ds.options, st, null);
                break; }
            default:
                filter = null;
            }
        }
        catch(Exception e) {
            // Any failure building a filter is printed with the item name, and null is returned.
            System.err.println("ERROR: in SAE_FilterIndicator: bad filter def for: " + items);
        }

        return(filter);
    }

    protected SetIndicatorMessage indicatorMessage(BasicFilter[] b, String choice) {
        SetIndicatorMessage sim = null;
        Image im = null;

        if(messageType != 536870912) return(null);

        // A text field or a missing control has only one image, the first one.
        if((control instanceof TextField) || (control == null)) {
	    // text field (or no control) has only 1 image
            im = (Image)images.elementAt(0);
        }
        else {
            // Without a choice from the event the current Choice or AdvChoice selection is used,
            // or the first name for other controls.
            if(choice == null) { // no string from event passed in
                if(control instanceof Choice)
                    choice = ((Choice)control).getSelectedItem();
		else if(control instanceof AdvChoice) 
		    choice = ((AdvChoice)control).getSelectedItem();
                else
                    choice = (String)names.elementAt(0); // first filter is default
            }

            if(autoEnum == true)
                im = (Image)images.elementAt(0);
            else
                im = getImage(choice);
        }

        // An unchecked box sends a null filter, so the indicator is cleared rather than kept.
        if(checkbox.getState() == false)
            b = null;

        sim = new SetIndicatorMessage(b, filterGroup, filterSubgroup,
				      combineMode,
                                      im, indicatorLocation,
                                      applet.getID(), paramName);
        
        return(sim);
    }

    /**
     * Returns null on success or an error description. Parts are read in a fixed order, with the
     * location part present only for indicators.
     */
    protected String parseSpec(SupportApplet applet, MediaTracker t, String s) {
        // <name[.group]> | <type> | <size> | <label> | <initial state> | <color> | [<location>] | <filtergroup[.sub]> | <default value> | <filter list>

        String parts[];
        int i = 0;

        if(s == null) return("no definition");

        parts = parseTokens(s, "|");
        // Nine parts is the minimum; indicators need exactly ten because of the location part.
        if(parts.length < 9) return("missing part of definition");

        String nameStr = parts[i++].trim();

        String type = parts[i++].trim().toUpperCase();
        if(type.equals("STATIC"))	 controlType = FILTER_STATIC;
        else if(type.equals("COMBO"))	 controlType = FILTER_COMBO;
	else if(type.equals("ADVCOMBO")) controlType = FILTER_ADVCOMBO;
        else if(type.equals("TEXT"))	 controlType = FILTER_TEXT;
        else if(type.startsWith("LIST")) {
            int j;
	    controlType = FILTER_LIST;
            // The type matches by substring: "LIST.MULTI" gives a multi-select list combined with
            // OR, and "LIST.MULTI.AND" combines with AND.
            if((j = type.indexOf("MULTI")) != -1) {
                multiSelect = true;
                combineMode = "OR"; // default
                if((j = type.indexOf("AND")) != -1) {
                    if (Statics.INSTRUMENT==true)
                        System.out.println("parseSpec: Found list.multi.AND operator");
                    combineMode = "AND";
                }
            }
        }
        else return("unknown type");

	String bounds = parts[i++].trim();
	String labelAndInitial = parts[i++];
	initialState = parts[i++].trim().equalsIgnoreCase("T") == true;
	color = parseColor(parts[i++].trim());

        if(isIndicator) {
            if(parts.length != 10) return("missing part of definition");
            indicatorLocation = getIndicatorLocation(parts[i++].trim());
        }

        String filterGroupStr = parts[i++].trim();
        int n;
        // Rejects a leading dot, a trailing dot and an empty string: without a dot n is -1, so n+1
        // is 0 and fails only on empty. "grp.sub" gives group "grp" and subgroup "sub".
        if((n = filterGroupStr.indexOf('.')) == 0 ||
           (n+1 >= filterGroupStr.length())) return("bad filtergroup: " + filterGroupStr);
        if(n > 0) {
            filterSubgroup = filterGroupStr.substring(n+1);
            filterGroup = filterGroupStr.substring(0, n);
        }
        else
            filterGroup = filterGroupStr;

        defaultValue = parts[i++].trim();

        String error;

        if(isIndicator) {
            // Indicators load images with the real applet and tracker; filters pass nulls so no
            // images are loaded. When the part is not an auto-enum spec it is parsed as an
            // explicit filter list.
            if((autoEnum = setupAutoEnums(parts[i], applet, t)) == false) {
                if((error = parseFilterList(parts[i++], applet, t)) != null) return("error in filter list: " + error);
            }
        }
        else {
            if((autoEnum = setupAutoEnums(parts[i], null, null)) == false) {
                if((error = parseFilterList(parts[i++], applet, null)) != null) return("error in filter list: " + error);
            }
        }

        // we have a group name...
        n = nameStr.indexOf('.');
        // The group name is the text after the first dot only when that dot is neither first nor
        // last, so "x.radio" gives "radio" and ".radio" gives none.
        groupName = (n < 1 || n+1 >= nameStr.length()) ? null : nameStr.substring(n+1);

        Rectangle[] rs = parseRectangles(bounds);
        // At least one rectangle is required; it is the control rectangle unless a second one
        // follows.
        if(rs.length == 0 || rs[0] == null) return("bad size definition: " + bounds);
        this.bounds = rs[0];

	if(rs.length == 2) { // label and control rectangles
	    sizeBounds = rs[1];
	    if(sizeBounds == null)
		return("bad size definition: " + bounds);

	    // lay the widgets out in the rectangles...
	    if(controlType == FILTER_TEXT ||
	       controlType == FILTER_COMBO  ||
	       controlType == FILTER_ADVCOMBO) {
		// For text and combo controls the first rectangle holds the label and checkbox and the
		// second holds the control.
		labelBounds = this.bounds;
		this.bounds = sizeBounds;
		sizeBounds = null;
	    }
	    else if(controlType == FILTER_LIST) {
		// label on top (size bounds is actually location)
		labelBounds = new Rectangle(this.bounds.x, this.bounds.y,
					    0, 0);
		this.bounds.x = sizeBounds.x;
		this.bounds.y = sizeBounds.y;
		sizeBounds = null;
	    }
	}

	// An ADVCOMBO with zero height gets a height of 100.
	if(controlType == FILTER_ADVCOMBO && this.bounds.height == 0)
	    this.bounds.height = 100;

        if(labelAndInitial.length() > 0) {
            // The label part is used only to place the indicator image; parseLabel returns null
            // when it defines none.
            Rectangle r = parseLabel(labelAndInitial);
            if(r != null) 
                this.imageBounds = r;
        }
            
        // Per the comments, these values select set-indicator or filter-group messages in
        // postMessage.
        if(isIndicator)
            messageType = 536870912; // set indicator
        else
            messageType = 268435456; // filter group

        return(null);
    }

    /**
     * Recognises "AUTO_ENUM_LIST,attribute[,image]" and stores one EQ DataSpec for the attribute
     * under that key. Indicators with an applet also need the image token, so a missing third
     * token returns false and the caller tries the text as an explicit filter list.
     */
    protected boolean setupAutoEnums(String s, Applet applet, MediaTracker t) {
	if(s == null) return(false);

	if(s.trim().startsWith("AUTO_ENUM_LIST") == true) {
	    // parse for data/gif
	    String[] parts = parseTokens(s, ",", true);
	    if(parts.length < 2) return(false);

	    DataSpec ds = new DataSpec();
	    ds.kind = 0; // EQ
	    ds.label = parts[1];
	    ds.values = null;
            ds.options = null;
            if(applet != null) {
                if(isIndicator) {  // for autoEnums, each filter has a val img, not a fixed label img
                    try {
                        if(parts.length < 3) return(false);
                        loadImage(applet, t, parts[2], 2, images);
                    }
                    catch(Exception e) {
                        // A failed image load stores null to keep a slot for the single auto-enum
                        // image.
                        images.addElement(null);
                    }
                }
            }
	    if(filterTable == null) filterTable = new FastHashtable(1);
	    filterTable.put("AUTO_ENUM_LIST", ds);
	    return(true);
	}

	return(false);
    }

    protected String parseFilterList(String p, Applet applet, MediaTracker t) {
        if(p == null) return("no filters");

        // Filters are separated by ";", and the first unparsable one aborts with its text.
        FastStringTokenizer p2 = new FastStringTokenizer(p, ";"); // one to many filters
        boolean gotOne = false;

        String fs;
        boolean first = true;

        while(p2.hasMoreTokens() == true) {
            fs = p2.nextToken();
            try {
                if(parseFilterSpec(fs, applet, t) == false)
		    return("can't parse: " + fs);
            }
            catch(Exception e) {
                e.printStackTrace();
                return("Can't parse filter spec: " + fs);
            }

            // A TEXT control needs its first filter to be HASTEXT, because getFilterObject builds
            // from names[0] and reads the typed text only for HASTEXT.
            if(first == true && controlType == FILTER_TEXT) {
		DataSpec d = null;
                d = (DataSpec)filterTable.get((String)names.elementAt(0));
		if(d.kind != 7) // HASTEXT
		return("bad definition for TEXT filter");
		}

	gotOne = true;
            first = false;
        }

        // An empty list, with no tokens, is an error.
        if(gotOne == false) return("no filters parsable in: " + p);
    
        return(null);
    }

    /**
     * Parses "label,kind,enabled,attribute[,image],values..." into a DataSpec, adding it to
     * filterTable and names; it returns false or throws for a malformed spec.
     */
    protected boolean parseFilterSpec(String s, Applet applet, MediaTracker t) throws Exception {
        String[] parts = parseTokens(s,",");
	if(parts.length < 4) return(false); // not enough params...

        int i = 0;
        DataSpec ds = new DataSpec();

        String desclabel = parts[i++].trim();
        String kind      = parts[i++].trim();
        ds.enabled       = (parts[i++].trim().equalsIgnoreCase("T") == true);
        String label     = parts[i++].trim();
	int type = -1;
	SimpleDateFormat sdf = null;

        // NULLFILTER and NOTUSED are not attributes, so no type lookup is made and values parse as
        // plain numbers.
        if((dataInterface != null) &&
           (!label.equalsIgnoreCase("NULLFILTER") && !label.equalsIgnoreCase("NOTUSED"))) {
	    DataTypeInterface dti = dataInterface.getDataType(label);
	    if(dti != null) {
		type = dti.getType();

		// A date attribute needs an applet parameter "filter.dateformat.<attribute>"; the values
		// are then parsed with that pattern and stored as Julian dates.
		if(type == 1) { // date attribute
		    // They better have sent a parsable date string!
		    String fmt =
			applet.getParameter("filter.dateformat." + label);
		    if(fmt == null || fmt.trim().length() <= 0)
			throw new Exception("Filter spec for \"" +
				desclabel + "\": No date format provided, can't parse spec values");

		    try {
			sdf = new SimpleDateFormat(fmt);
		    }
		    catch(Exception e) {
			throw new Exception("Error in filter definition for " +
					desclabel +
					": Invalid date format string \"" +
					fmt +
					"\" for attribute \"" + label +
					"\"");
		    }
		}
	    }
	}

        // numTok is the count of value tokens after the fixed parts: for an indicator spec with 7
        // tokens, 7 - 5 gives 2 values.
        int numTok = parts.length;
        if(applet != null && isIndicator) {  // for autoEnums, each filter has a val img, not a fixed label img
            try {
                numTok -= 5;  // # parameter tokens in spec, excluding image and options
                if(parts.length < 5) return(false);
                // The image token is consumed only for indicators, so i then points at the first
                // value for both kinds of element.
                loadImage(applet, t, parts[i++].trim(), 2, images);
            }
            catch(Exception e) {
                images.addElement(null);
            }
        }
        else
            numTok -= 4;

        // GT is stored as LTE, GTE as LT and NEQ as EQ, each with the enabled flag inverted.
        if(kind.equalsIgnoreCase("LT")) ds.kind = 1;
        else if(kind.equalsIgnoreCase("LTE")) ds.kind = 2;
        else if(kind.equalsIgnoreCase("GT")) {
            ds.kind = 2;
            ds.enabled = !ds.enabled;
        }
        else if(kind.equalsIgnoreCase("GTE")) {
            ds.kind = 1;
            ds.enabled = !ds.enabled;
        }
        else if(kind.equalsIgnoreCase("EQ")) {
            ds.kind = 0;
        }
        else if(kind.equalsIgnoreCase("NEQ")) {
            ds.kind = 0;
            ds.enabled = !ds.enabled;
        }
        else if(kind.equals("()")) ds.kind = 8;
        else if(kind.equals("(]")) ds.kind = 9;
        else if(kind.equals("[)")) ds.kind = 10;
        else if(kind.equals("[]")) ds.kind = 11;
        else if(kind.equalsIgnoreCase("SET")) ds.kind = 5;
        else if(kind.equalsIgnoreCase("BOOL")) ds.kind = 4;
        else if(kind.equalsIgnoreCase("BITTEST")) ds.kind = 6;
        else if(kind.equalsIgnoreCase("HASTEXT")) ds.kind = 7;
        else if(kind.equalsIgnoreCase("NO_VALUE")) ds.kind = 12;
        else return(false);

        // HASTEXT, EQ and SET keep their option strings
        if(ds.kind == 7 ||
           ds.kind == 0 ||
           ds.kind == 5) {
            // HASTEXT needs at least one option token, while EQ and SET may have none.
            if ((numTok <= 0) &&
		(ds.kind == 7)) return(false);
            // Options copy the value tokens as strings, then i is reset so the same tokens are
            // also parsed as numeric values below.
            int svI = i;
            ds.options = new String[numTok];
            int ndx = 0;
            while (i < parts.length)
                ds.options[ndx++] = parts[i++].trim();
            // For TEXT ctrl, enumSource is the initial text of the control
            if (defaultValue.equalsIgnoreCase("NODATA") == false)
                enumSource = defaultValue;
            i = svI;
        }

        // HASTEXT and NO_VALUE have no numeric values
        if(ds.kind == 7 || 
	   ds.kind == 12)
	    ;
	else if(numTok <= 0) ds.values = null;
        else {
            // One slot per value token; for example EQ with the token "abc" on a numeric attribute
            // leaves a null slot and keeps "abc" as the option.
            ds.values = new Double[numTok];
	    int ndx = 0;

	    while (i < parts.length) {
		String part = parts[i++].trim();

		if(type == 1) { // date value
		    if(sdf != null) {
			try {
			    java.util.Date dv = sdf.parse(part);
			    ds.values[ndx++] = new Double(Statics.toJulianDate(dv));
			}
			catch(java.text.ParseException pe) {
			    throw new Exception("Filter spec for \"" +
					desclabel + "\": Can't parse \"" +
					part + "\" as a date");
			}
		    }
		    else 
			throw new Exception("Filter spec for \"" +
					desclabel +
			    "\": No date format provided, can't parse spec values");
		}
		else if (type != 3) {  // numeric value
		    // ndx is incremented before Double.valueOf throws, so the failed slot is ndx-1; EQ and
		    // SET keep it as null for text matching, and other kinds reject the spec.
		    try { ds.values[ndx++] = Double.valueOf(part); }
		    catch (Exception e) {
			if (ds.kind==0 ||
			    ds.kind==5) // text - picked from choice
			    ds.values[ndx-1] = null;
			else return(false);
		    }
		}
		else ds.values[ndx++] = null;
	    }
        }

        // A NULLFILTER spec is stored with a null label, so getFilter returns no filter for it.
        ds.label = label.equalsIgnoreCase("NULLFILTER") ? null : label;

        if(filterTable == null) filterTable = new FastHashtable(11);

        // Labels go into names in spec order; a repeated label is listed twice, but filterTable
        // keeps only the last spec for it.
        names.addElement(desclabel);
        filterTable.put(desclabel, ds);

        return(true);
    }
}
