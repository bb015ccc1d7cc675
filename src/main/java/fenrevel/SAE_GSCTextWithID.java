/*
 * Builds one drop-down control from one applet parameter spec (group, size, color or celltext),
 * turns the chosen option into a ChangeCategoryMessage and posts it to the applet's group. The
 * constructor parses a '|'-separated spec into the parallel vectors names2, values2, images3 and,
 * for color controls, legends2, plus the optionIds table. It then creates the Choice (and a
 * Checkbox for celltext) and fires an initial action. Every post goes through action(), whether it
 * starts from a click, a state restore, a colorbar edit or a linked-control event. For color
 * controls the element also draws the selected legend or image, toggles a color-blind mode, opens
 * a ColorPickerDialog and rescales the legend from HC update messages.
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
import java.util.Enumeration;

import events.HCComponent;
import events.HCEvent;
import events.HCEventListener;
import postoffice.ChangeCategoryMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

/**
 * SupportAppletElement that implements a clickable text item, with display of
 * color or image legends as specified. Augmented to handle specification of
 * both ids and values for each option.
 */
public class SAE_GSCTextWithID extends SAE_GSCText{

    int stateFlags;
    int controlType;	    // 1==group, 2==size, 4==color 8==celltext
    /**
     * Owning applet, kept for setState, the colour editor callbacks and the linked-control
     * listener, none of which receive an applet argument.
     */
    SupportApplet applet3 = null;
    /**
     * Colour parsed from the celltext spec and handed to the checkbox.
     */
    Color cellColor2;
    /**
     * Option name selected at start; getValue also falls back to it when a name is not found.
     */
    String defaultName2;
    Font font2 = null;
    /**
     * controlBounds is the first spec rectangle and places the Choice; labelBounds2 is the legend
     * or label area; altBounds is an optional third color rectangle used by enum legends;
     * checkBounds2 is the celltext checkbox area; clipBounds2 is the area erased before an image
     * legend is drawn.
     */
    Rectangle labelBounds2 = null, altBounds = null, controlBounds = null, checkBounds2 = null, clipBounds2 = new Rectangle();
    boolean initiallyChecked = true;
    boolean drawBorder = true;
    boolean colorBlindOn = false;
    /**
     * Hit area of the color-blind toggle, written by ColorBar.draw; paint sets it to (-1,-1,0,0)
     * while an image legend is shown, so clicks there miss.
     */
    Rectangle colorBlindBounds = new Rectangle();
    Color colorBlindColor = Color.blue;
    /**
     * Read from color.edit_level; above 0 legend clicks open the editor and setState copies saved
     * color points, above 2 setState also copies saved labels.
     */
    int editLevel2 = 0;
    /**
     * True when the selected option's value contains "^r"; passed to getColorRange and decides
     * whether the scheme gets the data range.
     */
    boolean hasRelativeRange = false;

    /**
     * Non-null while an editor is open; cancelEditor and setColorBar clear it so a new one can be
     * opened.
     */
    ColorPickerDialog colorDialog = null;

    Choice choice = null;
    Checkbox checkbox2 = null;

    /**
     * Index i in names2, values2, images3 and legends2 describes the same option in spec order,
     * and the Choice is built from names2, so Choice index i is option i too. images3 gets one
     * entry per option; legends2 is filled only for color controls and stays empty otherwise.
     */
    FastVector names2 = new FastVector(15, 10);
    FastVector values2 = new FastVector(15, 10);
    FastVector images3 = new FastVector(15, 10);
    FastVector legends2 = new FastVector(15, 10);

    protected LinkedControlListener listen;
    protected HCComponent hcc;

    /**
     * Maps an option name to the id given as the second field of its spec entry; names whose entry
     * had fewer than two commas have no id.
     */
    private boolean hasOptionIds = true;
    private FastHashtable optionIds = new FastHashtable(11);

    /**
     * Default constructor
     */
    public SAE_GSCTextWithID() {
    }
    		
    /**
     * Parses the spec, builds the controls and posts the initial selection, so the element
     * announces its default as soon as it is created.
     */
    public SAE_GSCTextWithID(SupportApplet applet, MediaTracker tracker, String paramName, String paramVerSpec, int[] sizeInfo) {

        if(applet == null || paramVerSpec == null) return;

        // Copied into the SAEid of every message this element posts.
        this.controlId = getSAEid();

        hcc = applet.getHCDataInterface().getHCComponent();
        this.listen = new LinkedControlListener(this);
        // The listener's handleEvent reacts only to LC_CMD:COLOR commands and only on color
        // controls.
        hcc.addHCEventListener(listen, 262145);
 
        this.paramName = paramName;
        this.applet3 = applet;

        // On a parse failure the element is left without a Choice.
        if(!parseSpec(applet, tracker, paramVerSpec, sizeInfo)) {
	    System.err.println("ERROR: SupportApplet: can't parse '"+paramVerSpec+"'");
	    return;
        }

	// Construct the Choice from the names FastVector
	choice = addComboControl(applet, names2, defaultName2, controlBounds, false);

	// For celltext the initial action goes through the checkbox path, so an initially unchecked
	// box posts a null celltext instead of the default option.
	if(controlType == 8)
	    checkbox2 = addCheckControl(applet, cellColor2, initiallyChecked, controlBounds, choice);

	// Apply the initial selection
	if(controlType == 8)
	   action(applet, checkbox2, null);
	else
	    action(applet, choice, choice.getSelectedItem());
    }

    /**
     * Saves the selection under "param", "comboval" and "option_id", plus for color controls the
     * color-blind flag and, per legend index i without an image, "cbd<i>_color_points" and
     * "cbd<i>_labels"; "checkstate" is added for celltext.
     */
    public FastHashtable getState() {

        FastHashtable thisstate = 
			new FastHashtable(7);
		
	thisstate.put("param", paramName.toLowerCase());
        thisstate.put("comboval", choice!=null ? choice.getSelectedItem() : null);

        // option_id is null when the selected name had no id in the spec.
        if (hasOptionIds) {
            String option_name = choice.getSelectedItem();
            String option_id = (String)optionIds.get(option_name);
            thisstate.put("option_id", option_id);
        }	
	if(controlType ==  4){
	    thisstate.put("colorblind", colorBlindOn == true ? "true" : "false");  

	    // return color control points for each legend
	    for (int i=0; i<legends2.size(); i++){
	        // legends2 index i matches Choice item i, so the image test and the legend lookup
	        // refer to the same option.
	        if(getImage(this.choice.getItem(i)) == null) {
		    ColorBar cb = (ColorBar)this.legends2.elementAt(i);
		    thisstate.put("cbd"+i+"_color_points", cb.columnName);

		    // return labels for this legend, comma separated
		    StringBuffer lbuf = new StringBuffer();
		    // Null labels become empty strings; the labels are joined with commas and the trailing
		    // comma is cut, e.g. ["low", null, "high"] gives "low,,high".
		    for (int j=0; j<cb.labels.size(); j++){
			String s = (String)cb.labels.elementAt(j);
			if(s == null) s = "";
			lbuf.append(s);
			lbuf.append(',');
		    }
		    String apstr = lbuf.toString();
		    thisstate.put("cbd"+i+"_labels", apstr.substring(0, apstr.length()-1));
		  }
	    }
        }	

	if(checkbox2 != null)
	    thisstate.put("checkstate", checkbox2.getState() == true ? "true" : "false");

	return thisstate;
    }

	
    /**
     * Returns null on success, "Not Found" when the saved param differs (compared
     * case-sensitively), "Couldn't set value for <param>" when any step throws, and "Can't apply
     * color state" when saved legend labels do not fit.
     */
    public String setState(FastHashtable state) {

        String paramname, comboval, colorblind;
        String checkstate, cbdlab, cbdcolors;
        String retflag =  null;	

        paramname = (String) state.get("param");
        if(!(paramName.equals(paramname)))
            return "Not Found";
	
        try {
		
            comboval = (String) state.get("comboval");
            
            // The saved option_id wins over the saved name: comboval becomes the name whose id
            // equals it; if no id matches, the saved comboval is kept.
            if (hasOptionIds) {
                // Look up comboval in optionIds to get the true option_id
                String option_id = (String)state.get("option_id");
                for (Enumeration e = optionIds.keys(); e.hasMoreElements() ;) {
                        Object option_name = e.nextElement();
                        Object opt_id = optionIds.get(option_name);
                        if (opt_id.equals(option_id)) {
                            comboval = (String)option_name;
                            break;
                        }
                }
            }

            if(choice != null)
                choice.select(comboval);
		
            // A mismatch between the saved name and the resulting selection is routed to the
            // failure message through the catch below.
            if(!(comboval.equals(choice.getSelectedItem())))
                throw new Exception();
		
            colorblind = (String) state.get("colorblind");
            if(colorblind != null) {
                if (colorblind.equals("true"))
                    colorBlindOn = true;
                else
                    colorBlindOn = false;
            }
		
            // apply state for checkbox and remaining controls
            checkstate = (String) state.get("checkstate");
		
            // Set when any legend accepted saved color data, so the final action posts with
            // override.
            boolean overrideColorFlag = false;
            if(this.controlType == 4){
                // there is a legend for each value
                for (int i=0; i<legends2.size(); i++){
                    // are we using a legend or img
		    if(getImage(this.choice.getItem(i)) == null) {
			ColorBar cb = (ColorBar)this.legends2.elementAt(i);

			// get color points
			cbdcolors = (String) state.get("cbd"+i+"_color_points");
			// Stops at the first legend with no saved color points; later legends keep their
			// current data.
			if (cbdcolors == null) break;

			// get legend labels
			cbdlab = (String) state.get("cbd"+i+"_labels");
			String[] labels = Statics.parseStrings(cbdlab, ',');
			// Accepts the saved labels when their count equals the legend's, or is one more with
			// an empty last entry, e.g. 3 labels against parsed "a,b,c," giving 4 entries ending
			// in "".
			if(labels.length == cb.labels.size() || 
			    (labels.length == (cb.labels.size() + 1) && labels[labels.length-1].equals("")) ){
			    overrideColorFlag = true;
			    // populate colorbar data in memory
			    if(this.editLevel2 > 0){
				cb.columnName = cbdcolors;
				if(this.editLevel2 > 2){
				    for (int j=0; j<cb.labels.size(); j++)
					cb.labels.setElementAt(labels[j], j);
				}
			    }
			    // if we changed to something 'relative', this will
			    // finish creating the new color scheme.
			    cb.colorScheme.init(cb.schemeName, cb.columnName, null,
					    cb.noDataColor, cb.isEnum);
			}
			else retflag = "Can't apply color state"; 
		    }
                }
            }

            // The checkbox is restored before action so the checkbox path reads the restored
            // state.
            if (this.checkbox2 != null)
	        this.checkbox2.setState(checkstate.equals("true") ? true : false);

            if(this.checkbox2 != null) {
                    action(this.applet3, this.checkbox2, null); 
            }
            else{
		if(overrideColorFlag)
		    action(this.applet3, this.choice, comboval, true); // true == override
		else
		    action(this.applet3, this.choice, comboval); 
            }

        } catch (Exception e) {
            return "Couldn't set value for " + paramname;
        }
	    return retflag;
    }

    /**
     * Creates one element for each present parameter: group, then group1 to group5 until the first
     * missing one, size, color and the versioned celltext; returns an empty array when none are
     * present.
     */
    public static SupportAppletElement[] generateControls(SupportApplet applet, Object sizeInfo, MediaTracker tracker) {

        FastVector elements = new FastVector(5, 5);
        String control;

        control = applet.getParameter("group");
        if(control != null)
            elements.addElement(new SAE_GSCTextWithID(applet,
	    tracker, "group", control, (int[])sizeInfo));
        for(int i=1; i<6; i++){
            control = applet.getParameter("group"+i);
            if(control == null)
                break;
            elements.addElement(new SAE_GSCTextWithID(applet,
	    tracker, "group"+i, control, (int[])sizeInfo));
        }

        control = applet.getParameter("size");
        if(control != null)
            elements.addElement(new SAE_GSCTextWithID(applet,
	    tracker, "size", control, (int[])sizeInfo));

        control = applet.getParameter("color");
        if(control != null)
            elements.addElement(new SAE_GSCTextWithID(applet,
	    tracker, "color", control, (int[])sizeInfo));

        // Unlike the others, celltext is resolved through FieldApplet.parseVersion with the size
        // info.
        control = FieldApplet.parseVersion((int[])sizeInfo, 4.0, "celltext", null, applet);
        if(control != null)
            elements.addElement(new SAE_GSCTextWithID(applet,
	    tracker, "celltext", control, (int[])sizeInfo));

        SupportAppletElement[] temp = new SupportAppletElement[0];

        if(elements.size() > 0){
            temp = new SupportAppletElement[elements.size()];
            elements.copyInto(temp);
        }
        return temp;
    }

    /**
     * The legend label only counts as a hit when editing is enabled.
     */
    public boolean mouseIn(int x, int y) {
	return ((checkBounds2 != null && checkBounds2.inside(x, y)) ||
		   (colorBlindBounds != null && colorBlindBounds.inside(x, y)) ||
		(editLevel2 > 0 && labelBounds2.inside(x, y)));
    }

    public boolean usesControl(Object control) {
	return (control != null && (control == (Object)choice ||
				    control == (Object)checkbox2));
    }

    public FastVector getNames(){
	return this.names2;
    }

    public Component getPrimaryControl() {
	return choice;
    }

    /**
     * Clicks are checked in order: checkbox area, color-blind toggle, then the legend editor area.
     */
    public void mouseUp(SupportApplet applet, int x, int y) {

        if(checkBounds2 != null && checkBounds2.inside(x, y)) {
            checkbox2.setState(!(checkbox2.getState()));
            action(applet, checkbox2, null);

        } // SAE_GSC functionality - assume SAE_GSCTextWithID provides ALL SAE_GSC functionality
        else if(colorBlindBounds != null && colorBlindBounds.inside(x, y)) {
            // Reposting the current selection carries the new color-blind flag in the message and
            // repaints the legend.
            colorBlindOn = !colorBlindOn;
            action(applet, choice, choice.getSelectedItem());
        } // SAE_GSC functionality -------------------------------------
        else if(!colorBlindOn && editLevel2 > 0){
            // The editor cannot be opened while color-blind mode is on; enum legends react to
            // altBounds, others to labelBounds2.
            ColorBar cb = (ColorBar)legends2.elementAt(choice.getSelectedIndex());
	    if (cb != null && (cb.isEnum && altBounds.inside(x, y) || !cb.isEnum && labelBounds2.inside(x, y)))
                popupEditor();
        }
    }
    
   
    /**
     * Opens a ColorPickerDialog on the selected legend; the dialog reports back through
     * setColorBar or cancelEditor.
     */
    protected void popupEditor() {

        // if legend has an image, colorBar editing is not allowed
        if(getImage(this.choice.getSelectedItem()) != null) {
        	return;
        }

        try {

	    // allow only one editor at a time
            if(colorDialog != null){
		colorDialog.toFront();
                return;
            }

            ColorBar cb = (ColorBar)legends2.elementAt(choice.getSelectedIndex());
            // Only one editor at a time: while colorDialog is set, later clicks just bring it to
            // the front.
            colorDialog = new ColorPickerDialog(new Frame(), this);
            // The editing area is the label size, or the altBounds size for enum legends.
            Rectangle limitBounds = new Rectangle(0, 0, labelBounds2.width, labelBounds2.height);
	    if (cb.isEnum){
		limitBounds.width = altBounds.width;
	    	limitBounds.height = altBounds.height;
	    }
	    // fyi: newInstance returns instance of same subclass "class" as colorScheme
	    // but different object.
            colorDialog.setColorData(cb.schemeName, cb.columnName, cb.labels.copy(), 
			    (NodeColorInterface)(cb.colorScheme.getClass().newInstance()),
                            cb.scaleMin, cb.scaleMax, limitBounds, font2, editLevel2, cb.isEnum, cb.maxWidth);

            // need to get this from the applet
            Point p = applet3.getLocationOnScreen();
            // Places the dialog at the label's screen position, shifted up by half the dialog
            // height and clamped at 0; e.g. applet at (100,200), label at (10,50), dialog height
            // 300 gives (110,100), while height 600 gives y -50, clamped to 0.
            p.x += labelBounds2.x;
            // y is adjusted to center of dialog
            p.y += labelBounds2.y;
            int yadj = colorDialog.getSize().height/2;
            p.y -= yadj;
            // if offscreen, move it onscreen
            if(p.x < 0) p.x = 0;
            if(p.y < 0) p.y = 0;
            colorDialog.setLocation(p.x, p.y);
            colorDialog.show();
            
        } catch (Exception e) {
	    e.printStackTrace();
            System.err.println("ERROR: opening colorbar editor: "+e);
        }
    }

    /**
     * Called when the dialog closes without applying, so the next click can open a new editor.
     */
    public void cancelEditor() {
        colorDialog = null;
    }

    /**
     * Dialog callback: null colors and labels restore labelCopy and altColumnName, anything else
     * replaces the selected legend's data; the scheme is rebuilt and the selection reposted with
     * override.
     */
    public void setColorBar(String colors, FastVector labels) {
	    colorDialog = null;

        try {
            ColorBar cb = (ColorBar)legends2.elementAt(choice.getSelectedIndex());
            // 'null' as colors/labels means 'restore original'
            if(colors == null && labels == null) {
                    cb.labels = cb.labelCopy;
                    cb.columnName = cb.altColumnName;
            } else {
                    cb.columnName = colors;
                    cb.labels = labels;
            }
            cb.colorScheme.init(cb.schemeName, cb.columnName, null, cb.noDataColor, cb.isEnum);
            action(applet3, choice, choice.getSelectedItem(), true);
        } catch (Exception e) {
            System.err.println("ERROR: changing colorbar: "+e);
        }
    }

    public void action(SupportApplet applet, Object src, Object cmd) {
        action(applet, src, cmd, false);
    }
    /**
     * Builds the message for the Choice or the Checkbox and posts it, stamped with controlId; an
     * unknown option name or another source posts nothing.
     */
    public void action(SupportApplet applet, Object src, Object cmd, boolean override) {

        ChangeCategoryMessage ccm = null;

	if(src == choice) {
        	
	    // Maps the displayed name to its spec value; null means the name and the default are both
	    // unknown.
	    ccm = categoryMessage((String)cmd);

            if(ccm != null) {
                // In this branch the message takes the color-blind flag, the selected legend's
                // enum flag and color points, and override is forced for enum legends.
                if((ccm.messageCode & 4) != 0) {
                    // SAE_GSC functionality -- is this option color enabled?
                    updateRelColorState((String)cmd);
                    ccm.colorblind = colorBlindOn;
                    // The index guard skips legend data when legends2 has no entry for the
                    // selection, as with non-color controls.
                    if(choice.getSelectedIndex() < legends2.size()) {
                        ColorBar cb = (ColorBar)legends2.elementAt(choice.getSelectedIndex());
                        if(cb != null){
			    ccm.m_enum = cb.isEnum;
			    ccm.color_pts = cb.columnName;
			    if(override || cb.isEnum)
				ccm.override = true;
			}
                    }
                
                    // labelBounds2 is null when there is no legend area, so no repaint is needed.
                    if(labelBounds2 != null) {
                        if(choice.getSelectedIndex() < legends2.size()) {
                            ColorBar cb = (ColorBar)legends2.elementAt(choice.getSelectedIndex());
                            if(cb != null)
                                cb.colorScheme.setColorblind(colorBlindOn);
                        }
                        applet.repaint();
                    }
                        // SAE_GSC functionality -- end
                } else if((ccm.messageCode & 8) != 0) {
		    // Choosing an option in this branch also ticks the checkbox.
		    checkbox2.setState(true);
                }
            }
        } else if(src == checkbox2) {
            String cmd0 = null;
            // An unchecked box sends a null name, which categoryMessage turns into a message with
            // null celltext.
            if(checkbox2.getState()) cmd0 = (String)choice.getSelectedItem();
            ccm = categoryMessage(cmd0);
        }

        if(ccm != null) {
            ccm.SAEid = controlId;
            PostOffice.post(ccm, applet.getGroup());
        }
    }
    
    /**
     * Draws the superclass display, then either the selected option's image or its ColorBar in the
     * label area.
     */
    public void paint(Graphics g) {
        // SAE_GSC Functionality ------------------------------------
        // for speed, colorbar is drawn to screen directly
        Color fill = g.getColor();
	// fill holds the Graphics colour from before super.paint and is used to erase the toggle area.
	super.paint(g);
		
        if(labelBounds2 != null) {

	    // check if user defined a legend image instead of def
            // if so, no color range data or colorBlind picker
            Image img = getImage(this.choice.getSelectedItem());
	    // With an image legend the color-blind toggle is erased and its bounds moved off so it
	    // cannot be clicked.
	    if(img != null) {
	    	// erase data-related displays
	    	g.setColor(fill);
		g.fillRect(colorBlindBounds.x, colorBlindBounds.y, colorBlindBounds.width+1, colorBlindBounds.height+1);
                colorBlindBounds.setBounds(-1, -1, 0, 0);

 	    	this.paintItemImage(g, this.labelBounds2, img);
	    }
	    else {
	    	 // Nothing is drawn when the selected option has no legend entry or a null one.
	    	 if(legends2.size()>0 && this.choice.getSelectedIndex() < legends2.size()){
		     ColorBar cb = (ColorBar)legends2.elementAt(choice.getSelectedIndex());
		     if(cb != null) {
			 g.setFont(font2);
			 cb.draw(g, labelBounds2, altBounds, clipBounds2, labelColor, colorBlindOn,
				 colorBlindBounds, drawBorder, colorBlindColor);
		     }
		 }
	     } // End SAE functionality ------------------------------------
	 }
    }

    /**
     * Only color controls subscribe, and to a single message code.
     */
    public boolean subscribesTo(int messageCode) {
	return (controlType == 4) && (messageCode == 67109888);
    }

    public int getSubscriptions() {
        return 67109888;
    }

    /**
     * For color controls, takes the color range from the update message, stores it as the selected
     * legend's scale and, for relative ranges, passes it to the scheme; other controls return
     * false.
     */
    public boolean receivePOmessage(HoneycombAppletMessage m)
        throws Exception {
        if (controlType != 4)
            return false;
	// only the color state change message is subscribed to
	double[] minmax = ((HCUpdateMessage)m).hcdi.getColorRange(hasRelativeRange);
	// A NEGATIVE_INFINITY at either end leaves the legend unchanged.
	if(minmax[0] != Double.NEGATIVE_INFINITY && minmax[1] != Double.NEGATIVE_INFINITY) {
	    ColorBar cb = (ColorBar)legends2.elementAt(choice.getSelectedIndex());
	    if(cb != null) {
		cb.scaleMin = minmax[0];
		cb.scaleMax = minmax[1];
		if(hasRelativeRange) cb.colorScheme.setDataRange(minmax,null,null);
	    }
	}
                    
	return true;
    }
    
    /**
     * Sets hasRelativeRange from the first option named newName, e.g. value "pop^r" sets it; an
     * unknown name leaves it false.
     */
    protected void updateRelColorState(String newName){
        hasRelativeRange = false;
        for(int i=0; i<names2.size(); i++)
            if(names2.elementAt(i).equals(newName)) {
	            if(((String)values2.elementAt(i)).indexOf("^r") != -1)
	                hasRelativeRange = true;
                break;
	    }
    }

    /**
     * Erases the clip area with the background image or clearRect, then draws the image at the
     * label origin.
     */
    protected void paintItemImage(Graphics g1, Rectangle lb, Image img) {

        // clipRect background - clips so that only the background area is affected.
        Graphics gclip = g1.create();

        // now get the size of the image
        int w = img.getWidth(null);
        // The painted area is at least the label size: label (10,20,50,30) with an 80x10 image
        // gives w 80, h 30, and clipBounds2 grows to include (90,50).
        if(w < lb.width) { // paint area is minimum display size
            w = lb.width;
        }
        int h = img.getHeight(null);
        if(h < lb.height) { // paint area is minimum display size
            h = lb.height;
        }
        // clipBounds2 only grows, so a smaller image later still erases the larger earlier area.
        clipBounds2.add((lb.x+w), (lb.y+h));

        gclip.clipRect(clipBounds2.x, clipBounds2.y, clipBounds2.width, clipBounds2.height);
        if(backgroundImage != null)
                gclip.drawImage(backgroundImage, 0, 0, null);
        else
                gclip.clearRect(clipBounds2.x, clipBounds2.y, clipBounds2.width, clipBounds2.height);
        gclip.dispose();

        g1.drawImage(img, lb.x, lb.y, null);
    }

    /**
     * Returns the image of the first option with this name, or null when there are no images, no
     * match or no image for that option.
     */
    protected Image getImage(String item) 
    {
	if(this.images3.size() > 0)  // some items may not have images
	{
	    // Determine which of values has this item name
	    for(int i=0; i < names2.size(); i++) 
	    {
	    	if(((String)names2.elementAt(i)).equals(item)) // found
		{
		    	return (Image)this.images3.elementAt(i);
		}
	    }
	}

	return null;
    }
    
    /**
     * Returns the spec value for a displayed name, falling back to the default option's value, or
     * null if neither exists.
     */
    protected String getValue(String item) {

	// Determine which of values has this item name
        for(int i=0; i < names2.size(); i++) {
	    if(((String)names2.elementAt(i)).equals(item)) {
		return (String)values2.elementAt(i);
	    }
	}
        // No match found.  Try the default name instead
	for(int i=0; i < names2.size(); i++) {
	    if(((String)names2.elementAt(i)).equals(defaultName2)) {
		return (String)values2.elementAt(i);
	    }
        }
	return null;
    }

    /**
     * Splits on '^', skips the first token, takes the second as the name and the text after 'p' in
     * the last 'p' token as the value, e.g. "x^y^pz" gives {"y","z"} and "x^y" gives {"y",null}.
     */
    protected String[] parseNCIname(String name) {
        
        String nciName, nciVal = null;
        FastStringTokenizer st = new FastStringTokenizer(name, "^");
        st.nextToken();
        nciName = st.nextToken().trim();

        // only interested in look for 'p'
        while(st.hasMoreTokens()) {
            String tok = st.nextToken().trim();
            char c = tok.charAt(0);
            if(c == 'p')
                nciVal = tok.substring(1);
        }
        return new String[] {nciName, nciVal};
    }
    
    /**
     * Builds one legend entry per option; any exception returns false and fails the whole spec.
     */
    protected boolean parseColorBarData(Applet applet, int[] stateSize) {

        try {
            font2 = new Font("SansSerif", Font.PLAIN, 10);
			
            try {
				// A missing or non-numeric color.edit_level leaves editLevel2 at 0.
				editLevel2 = Integer.parseInt((applet.getParameter("color.edit_level")).trim());
            } catch(Exception ex) {;}
	
            for(int i=0; i< names2.size(); i++) {
				
		// Need to parse the names - they may have a '^pname' suffix
		// that selects the legend and range definitions
                String[] nci = parseNCIname((String)values2.elementAt(i));
		
		// Legend type is "default" unless the value has a 'p' suffix; nci[1] is then replaced by
		// the color.range.<type> parameter before it reaches ColorBar.
		String typ = "default";
		String optstr;
                if(nci[1] == null){
		    optstr = FieldApplet.parseVersion(stateSize, 4.0, "color.legend."+typ, new Integer(i), applet);
                    nci[1] = applet.getParameter("color.range."+typ);
                } else {
                    typ = nci[1];
		    optstr = FieldApplet.parseVersion(stateSize, 4.0, "color.legend."+typ, new Integer(i), applet);
                    nci[1] = applet.getParameter("color.range."+typ);
		}
		
		// A null entry is still added so legends2 stays aligned with names2.
		if(nci[1] == null || optstr == null) {
					
		    // we allow nulls, since each entry can use an image or legend def
		    legends2.addElement(null);
					
		    // check whether an image is specified as a backup; warn if not.
		    if(i >= images3.size() || images3.elementAt(i) == null)
			System.err.println("WARNING: no image or legend definition specified for '"+values2.elementAt(i)+"'");
		    continue;
		}
					
		// if user specs both legend and image, Image ONLY will be shown
		if(i < images3.size() && images3.elementAt(i) != null) {
		    legends2.addElement(null);
							
                    // let user know there's a potential conflict
                    System.err.println("WARNING: image legend specified for '"+values2.elementAt(i)
                            +"'; legend def will be ignored");
                } else{
                    legends2.addElement(new ColorBar(font2, nci, optstr, (String)values2.elementAt(i), applet));
                }
	    }
	} catch (Exception e) {
	    System.err.println("Error in SupportApplet color.legend def: " + e);
	    return false;
	}
	return true;
    }

	/**
	 * Splits ';'-separated entries into name, optional id, value and, for color controls (non-null
	 * applet), an image path; an entry without a comma returns false, keeping names already added.
	 */
	protected boolean parseNameValues(String nameValPairs, MediaTracker tracker, Applet applet){

		// get individual entries, ';' separated
	
		FastStringTokenizer st = new FastStringTokenizer(nameValPairs, ";");
		Image img;
	
			while(st.hasMoreTokens()){
			
				String pair = st.nextToken().trim();
                                // An entry with at least two commas is read as name,id,value, e.g.
                                // "Big,b2,sz" gives name Big, id b2, value sz.
                                boolean thereIsoptionid = hasOptionIds && (pair.indexOf(',', pair.indexOf(',')+1) != -1);
				
				int comma1Pos = pair.indexOf(',');
				if(comma1Pos == -1)
					return false;
	
				int comma2Pos = -1;
                                int comma3Pos = -1;
				
				if(thereIsoptionid == true)
				   comma2Pos = pair.indexOf(',', comma1Pos+1);
				if(applet != null) { // only for color controls
                                    if(thereIsoptionid == true) // There is an id and name
                                        comma3Pos = pair.indexOf(',', comma2Pos+1);
                                    else // There is a name but no id
                                        comma2Pos = pair.indexOf(',', comma1Pos+1);
				}
			
				names2.addElement(pair.substring(0, comma1Pos));
                                // Example color entry "Red,r1,pop,red.gif": name Red, id r1, value
                                // "pop^o", image red.gif loaded from the document base.
                                if (thereIsoptionid) {
                                    optionIds.put(pair.substring(0, comma1Pos), pair.substring(comma1Pos+1,comma2Pos));
                                    if(applet != null && comma3Pos != -1) {
                                        String value=null;
                                        value = pair.substring(comma2Pos+1,comma3Pos)+"^o";
                                        values2.addElement(value);
                    				try{
				
                            				if(pair.substring(comma3Pos+1).length() > 0) {
				
                                				img = applet.getImage(applet.getDocumentBase(), pair.substring(comma3Pos+1));
                                				images3.addElement(img);
                                				tracker.addImage(img, 1);
                                				// Images load synchronously: the tracker waits on id
                                				// 1, then drops the image; a load error stores a
                                				// null image instead.
                                				tracker.waitForID(1);
                                				tracker.removeImage(img);
			 
                            				} else
                                				images3.addElement(null);
                    				} catch(Exception e) {images3.addElement(null);}

				    } else { // There is no image
					// Without a third comma everything after the second comma is the value and
					// there is no image.
					values2.addElement(pair.substring(comma2Pos+1));
					images3.addElement(null);
				    }
                                } else { // No id - follow old behaviour
                                    if(applet != null && comma2Pos != -1) {
                                        String value=null;
                                        value = pair.substring(comma1Pos+1,comma2Pos)+"^o";
                                        values2.addElement(value);
                                        System.out.println("SAE_GSCTextWithID: adding "+value+" to values");
                    				try{
				
                            				if(pair.substring(comma2Pos+1).length() > 0) {
				
                                				img = applet.getImage(applet.getDocumentBase(), pair.substring(comma2Pos+1));
                                				images3.addElement(img);
                                				tracker.addImage(img, 1);
                                				tracker.waitForID(1);
                                				tracker.removeImage(img);
			 
                            				} else
                                				images3.addElement(null);
                    				} catch(Exception e) {images3.addElement(null);}
	
				    } else { // There is no image
					values2.addElement(pair.substring(comma1Pos+1));
					images3.addElement(null);
					System.out.println("SAE_GSCTextWithID: adding "+pair.substring(comma1Pos+1)+" image null");
				    }
                                }

			}
		return true;
	}

	/**
	 * Spec fields are type|rectangles|label|[celltext: check flag|color]|default|entries, with at
	 * least 5 fields and at least 6 for celltext.
	 */
	protected boolean parseSpec(Applet applet, MediaTracker tracker, String specs, int[] stateSize) {

	if(specs == null) return false;

	String temp[] = parseTokens(specs, "|");

	if(temp.length < 5) return false;

	int i = 0;
	String tok = temp[i++].trim();

	// Resets stateFlags to a fixed flag value on every parse.
	stateFlags = 1073741824;

	if(tok.equalsIgnoreCase("GROUP"))
	    controlType = 1;
	else if(tok.equalsIgnoreCase("SIZE"))
	    controlType = 2;
	else if(tok.equalsIgnoreCase("COLOR"))
	    controlType = 4;
	else if(tok.equalsIgnoreCase("CELLTEXT"))
	    controlType = 8;
	else
	    return false;	// no match

	String strRects = temp[i++].trim();
	String strName = temp[i++];
                                    
        if(controlType == 4) {
	    try {
                // The toggle colour is parsed as a base-16 RGB value; a missing or invalid
                // parameter keeps blue.
                colorBlindColor = new Color(Integer.parseInt(applet.getParameter("color.colorblind_toggle.color"), 16));
	    } catch(Exception ex) {;}
        }

	if(controlType == 8) {
            if(temp.length < 6)
	        return false;	// not enough items
            // With exactly 7 fields a celltext spec carries a check flag; any value other than t
            // or true starts unchecked, and with 6 fields the box starts checked.
            if(temp.length == 7){
        	String temp2 = temp[i++].trim();
		if(!temp2.equalsIgnoreCase("t")&!temp2.equalsIgnoreCase("true"))
		    initiallyChecked=false;
            }
	    cellColor2 = parseColor(temp[i++].trim());
        }

	defaultName2 = temp[i++].trim();

	// Only color controls receive the applet, so only they load images.
	if(parseNameValues(temp[i], tracker, ((controlType == 4) ? applet : null)) == false)
	    return false;

	if(Statics.INSTRUMENT){
		System.out.println("DEBUG> names:values pairs");
		for(i=0; i < names2.size(); i++){
		    System.out.println(i+":: "+(String)names2.elementAt(i)+":"+(String)values2.elementAt(i));
	    }
        }
	// ---- Deal with Rectangles -----
			
	// Parse rectangles
	Rectangle rect[] = parseRectangles(strRects);

        if(rect.length == 0)
            return false;
	
	// Color controls need a control and a legend rectangle; a third becomes altBounds and seeds
	// clipBounds2.
	if(controlType == 4) {
            if(!parseColorBarData(applet, stateSize)) return false;

	    if(rect.length < 2)
		return false;

	    controlBounds = rect[0];
	    labelBounds2 = rect[1];

	    if( labelBounds2 == null ) return false;
	    // rect[2] is read only when there are exactly three rectangles.
	    if (rect.length == 3){
		altBounds = rect[2];
		clipBounds2 = new Rectangle(altBounds);
	    }

            // initial state - flag is set in updateRelColorState.
            updateRelColorState(defaultName2);

        } else {
            // Non-color controls use only the first rectangle, except that celltext takes a second
            // one as the checkbox area.
            controlBounds = rect[0];
        }

	// for celltext, a second rectangle gives the checkbox bounds
	if(controlType == 8 && rect.length == 2)
	    checkBounds2 = rect[1];

	if (controlBounds == null) return false;

	// A label rectangle parsed from the name field replaces labelBounds2, including a color
	// control's legend rectangle.
	if(strName.length() > 0) {
	    Rectangle labRect = parseLabel(strName);
	    if(labRect != null)
		labelBounds2 = labRect;
	}

        // clipBounds2 becomes the union of altBounds and the label area, or just the label area
        // when no altBounds was given.
        if(labelBounds2 != null){
	    if(clipBounds2.width != 0)
		clipBounds2.add(labelBounds2);
	    else
	    	clipBounds2 = new Rectangle(labelBounds2.x, labelBounds2.y, labelBounds2.width, labelBounds2.height);
	}
        return true;
    }

    /**
     * Translates a displayed name to its value and puts it in the one message field matching
     * controlType; any type other than 1, 2 or 8 fills the color field.
     */
    protected ChangeCategoryMessage categoryMessage(String name) {
    
	String group=null, size=null, color=null, celltext=null;

	// A null name is passed through only for celltext (unchecked box); otherwise an unknown name
	// yields null and nothing is posted.
	if(!(controlType == 8 && name == null)){
            name = getValue(name);
            if(name == null)
        		return null;
        }

    
        if(controlType == 1) {
        	group = name;
        } else if(controlType == 2) {
		size = name;
	} else if(controlType == 8) {
		celltext = name;
	} else {
	    color = name;
        }
        
	return new ChangeCategoryMessage(group, size, color, celltext);
    }

        /**
         * Reacts to HC events whose command has the form "LC_CMD:COLOR=<value>" by selecting the
         * matching option on a color control.
         */
        public class LinkedControlListener extends HCEventListener{

            private SAE_GSCTextWithID owner;

            public LinkedControlListener(SAE_GSCTextWithID owner){
                this.owner = owner;
            }

            @Override
            public void handleEvent(HCEvent event){
		if(Statics.INSTRUMENT){
		    System.out.println("Here I am in myCallbacks..............");
		    System.out.println("received event from source: "+event.getSource()+" id = "+Integer.toHexString(event.getID())+" cmd = "+event.getActionCommand());
		}

                String cmd = event.getActionCommand();
                String cmdType = null, control = null;
		String lc_option = null;
                int squote_pos = -1;
                int equal_pos = -1;

		squote_pos = cmd.indexOf(":");
                equal_pos = cmd.indexOf("=");
                // Requires a ':' after the first character and an '=' after it, e.g.
                // "LC_CMD:COLOR=pop" gives cmdType LC_CMD, control COLOR and lc_option pop.
                if(squote_pos > 0 && equal_pos > squote_pos){
                    cmdType = cmd.substring(0, squote_pos);
                    control = cmd.substring(squote_pos+1,equal_pos);
                }

                if(cmdType.equals("LC_CMD")) {

                    if (control.equals("COLOR")) {
                    if(this.owner.controlType != 4) // Only process events for colors control
                        return;
                    lc_option = cmd.substring(equal_pos+1, cmd.length());

                    if(Statics.INSTRUMENT) System.out.println("GSC: Search for LINKED_CONTROLS found cmdType: "+cmdType+" control: "+control+" lc_option: "+lc_option);

                    for(int i=0; i<owner.names2.size(); i++) {
                        if(Statics.INSTRUMENT) System.out.println("Comparing values["+i+"] ... "+(String)owner.values2.elementAt(i));
                        // Compares against the stored value, which ends in "^o" when its spec
                        // entry had an image field.
                        if(((String)owner.values2.elementAt(i)).trim().equals(lc_option.trim())) {
                            if(Statics.INSTRUMENT) System.out.println("Linked Control: setting color option to "
                                +SAE_GSCTextWithID.this.names2.elementAt(i)+":"+SAE_GSCTextWithID.this.values2.elementAt(i));
                            // Selecting by index works because names2 and the Choice share
                            // indices; the first match is posted through action.
                            owner.choice.select(i);
                            SAE_GSCTextWithID.this.action(owner.applet3, owner.choice, owner.choice.getSelectedItem());
                            break;
                        }

                    } // for
		    return;
                    } // color
		}
            }
        }

}
