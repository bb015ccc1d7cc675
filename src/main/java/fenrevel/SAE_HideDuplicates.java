package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.FilterMessage;
import postoffice.HCStateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

//--------------------------------------------------------------------//
/* An SAE that hides nodes whose normalized attribute value has
   already been seen.  The filter is posted in a FilterMessage or,
   when an indicator image is given, in a SetIndicatorMessage.
   The spec has 11 '|'-separated parts:

   bounds|group|label|checked|color|attrib|corner,image|attribName|invert|normalizerClass|normalizerArg

   bounds: where to put the checkbox, optionally followed by the mouse area
   group: what checkbox group to use
   label: what text to use for the checkbox
   checked: is the default checked - T or F
   color: color of the control
   attrib: the node attrib to use
   corner,image: indicator corner and image, only when setting an image
   attribName: display name of the attrib
   invert: T to invert the filter
   normalizerClass: DEFAULT_NORMALIZER_STRING, DEFAULT_NORMALIZER_NUMBER
       or the name of a NormalizeAttribValue class
   normalizerArg: argument passed to the normalizer's init
*/
//--------------------------------------------------------------------//
public class SAE_HideDuplicates extends SupportAppletElement 
{
    /** what mode of filter message (SetIndicatorMessage or FilterMessage) */
    int filterMode;
    /** what messages (if any) we care about */
    int subscriptionMask = 67108888;
    /** the SupportApplet that we're a part of */
    SupportApplet applet = null;
    /** checkbox associated with this SAE */
    Checkbox display = null;
    /** placeholder label used as the primary control */
    Component primaryControl = null;
    // normalized values already seen by the filter
    FastHashtable seenValues = new FastHashtable();
    /** holds the text for the control */
    FastVector names = new FastVector(1, 10);
    /** label for the control */
    String labelText2;
    /** color of the control */
    Color color;
    /** name of the checkbox group the control is in, or null */
    String groupName;
    /** what attribute to filter with */
    String attribute;
    /** if the attrib has a dot in it, everything after it - else null */
    String attributeSuffix = null;
    /** whether checkbox is on or not by default */
    boolean displayDefault = true;
    /** area encoded in bounds */
    Rectangle bounds = null;
    /** the mouse sensitive area, if there is one */
    Rectangle mouseArea = null;
    /** the image area, if there is one */
    Rectangle imageArea = null;
    /** a NormalizeAttribValue that normalizes attribute values for us */
    NormalizeAttribValue normalizer;
    /** filter we're using, if we're in the middle of doing something */
    HideDupFilter thisFilter = null;
    // normalizer keys
    private final static String STRING_NORMALIZER_KEY = "DEFAULT_NORMALIZER_STRING";
    private final static String NUMBER_NORMALIZER_KEY = "DEFAULT_NORMALIZER_NUMBER";

    /**
     * On a spec parse failure display stays null, and generateControls drops the element.
     */
    public SAE_HideDuplicates(SupportApplet sa, MediaTracker mt,
			      String nm, String vl) 
    {
	if (sa == null || vl == null) return;
	controlId = getSAEid();

	paramName = nm;
	applet = sa;
	if (!parseHideSpec(sa, mt, vl)) {
	    System.err.println("ERROR: SupportApplet: can't parse '" + vl + "'");
	    return;
	}

	primaryControl = new Label();
	// The zero-size label only anchors the control's position.
	primaryControl.reshape(bounds.x, bounds.y, 0, 0);
	
	// add the checkbox
	CheckboxGroup grp = null;
	if (groupName != null) {
	    // Checkbox groups are shared through applet.settings by name; the first control using a
	    // name creates the group.
	    grp = (CheckboxGroup) applet.settings.get(groupName);
	    if (grp == null) {
		grp = new CheckboxGroup();
		applet.settings.put(groupName, grp);
	    }
	}

	display = addCheckControl(sa, color, displayDefault, bounds, 
				  primaryControl, grp);
	// Posts a filter message matching the default checkbox state at creation.
	action(sa, display, null);	
    }

    public FastHashtable getState() 
    {
	FastHashtable state = new FastHashtable(7);
	state.put("param", paramName.toLowerCase());
	// Only the checkbox state is saved; the values already seen are not.
	state.put("checkstate", display.getState() ? "true" : "false");
	return state;
    }

    public String setState(FastHashtable prop) 
    {
	String param = (String) prop.get("param");
	String errGet = null;

	if (!paramName.equals(param)) return "Not Found";

	try {
	    String tmp = (String) prop.get("checkstate");
	    // A missing checkstate throws into the catch, which returns an error message.
	    display.setState(tmp.equals("true"));
	    action(applet, display, null);
	    return null;
	} catch (Exception ex) {
	    String retstr = "Unable to set state for ";
	    String type = "hide duplicates filter";
	    retstr += (type + " '");
	    String usestr=  (labelText == null) ? 
		(param) : 
		(labelText);
	    retstr += (usestr + "'");
	    if (errGet != null) retstr += (": " + errGet);
	    return retstr;
	}
    }

    static public SupportAppletElement[] generateControls(SupportApplet applet, 
							  Object data, 
							  MediaTracker ldr)
    {
	FastVector sdis = new FastVector(5, 5);
	// Params are read as hidedups1, hidedups2, ... and reading stops at the first missing number.
	int ii = 1;

	while (true) {
	    String val = FieldApplet.parseVersion((int[])data, 4.0,
						  "hidedups" + ii, null, applet);
	    if (val == null) break;
	    SAE_HideDuplicates sae = new SAE_HideDuplicates(applet, ldr, "hidedups" + ii,val);
	    if (sae.display != null) sdis.addElement(sae);
	    ii++;
	}

	SupportAppletElement rval[] = new SupportAppletElement[0];
	if (sdis.size() > 0) {
	    rval = new SupportAppletElement[sdis.size()];
	    sdis.copyInto(rval);
	}
	return rval;
    }

    public boolean mouseIn(int xx, int yy) 
    {
	return  (mouseArea != null && mouseArea.inside(xx, yy));
    }

    public boolean usesControl(Object obj) 
    {
	return (obj != null && obj == display);
    }

    public FastVector getNames() 
    {
	return names;
    }

    public Component getPrimaryControl() 
    {
	return primaryControl;
    }

    public void mouseUp(SupportApplet sapplet, int xx, int yy) 
    {
	// Any click inside mouseArea toggles the checkbox; without a mouse area mouseIn never returns
	// true.
	display.setState(!display.getState());
	action(sapplet, display, null);
    }

    /** post a message to start filtering */
    public void action(SupportApplet sapplet, Object source, Object value) 
    {
	if (source == display) {
	    HideDupFilter filter[] = null;
	    // When unchecked, the message is posted with a null filter array.
	    if (display.getState()) 
		filter = createFilters();

	    HoneycombAppletMessage msg = null;
	    // Indicator or plain filter mode is fixed in parseHideSpec by whether the corner,image
	    // part had two fields.
	    if (filterMode == 536870912) {
		msg = new SetIndicatorMessage(filter, attribute, attributeSuffix,
					      overlayImage, cornerCode, 
					      applet.getID(), paramName);
		if (imageArea != null) sapplet.repaint();
	    } else if (filterMode == 268435456) {
		msg = new FilterMessage(filter, attribute, attributeSuffix,
					applet.getID(), paramName);
	    }
	    msg.SAEid = controlId;
	    if (msg != null) PostOffice.post(msg, sapplet.getGroup());
	}
    }
    
    public void paint(Graphics g) 
    {
	super.paint(g);
	if (imageArea != null && overlayImage != null) {
	    paintOverlay(g, imageArea, overlayImage);
	    imageArea.width = overlayImage.getWidth(null);
	    imageArea.height = overlayImage.getHeight(null);
	}
    }

    public boolean subscribesTo(int msgType) 
    {
	int sources = 0;
	// Accepts codes with bit 0x4000000 plus 0x8 or 0x10, the two branches handled in
	// receivePOmessage.
	return ((msgType & 0x4000000) != 0 &&
		((msgType & 0x18)
		 != 0));
    }

    public int getSubscriptions() 
    { 
	return subscriptionMask; 
    }

    /** dispatch off to the correct message handler */
    public boolean receivePOmessage(HoneycombAppletMessage msg) throws Exception 
    {
	boolean rval = false;
	if ((msg.messageCode & 0x4000000) == 0)
	    return false;

	if (((msg.messageCode & 8) != 0)) {
	    HCStateMessage smsg = (HCStateMessage) msg;
	    // States 0 and 1 clear the seen values so the next filter pass starts fresh; other states
	    // keep them.
	    if (smsg.whatState == 0) {
		seenValues.clear();
	    } else if (smsg.whatState == 1) {
		seenValues.clear();
	    }
	    rval = true;
	} else if ((msg.messageCode & 0x10) != 0) {
	    // note the current zoom root for the filter
	    NodeInterface cur = 
		((HCDataInterface)msg.getObject2()).getZoomRoot();
	    // Only the most recently created filter gets the zoom root; before the first check there
	    // is no filter to update.
	    if (thisFilter != null) thisFilter.noteZoomRoot(cur);
	    rval = true;
	}
	return rval;
    }

    private void paintOverlay(Graphics g, Rectangle bounds, Image image) 
    {
	Graphics gg = g.create();

	// set the clipping region and paint the backing image
	gg.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
	if (backgroundImage != null) {
	    gg.drawImage(backgroundImage, 0, 0, null);
	} else {
	    // no background image -- just fill with the background color
	    gg.clearRect(bounds.x, bounds.y, bounds.width, bounds.height);
	}
	gg.dispose();
	g.drawImage(image, bounds.x, bounds.y, null);
    }
    
    //--------------------------------------------------------------------//
    /* create the filter list for a filter message.                       */
    //--------------------------------------------------------------------//
    private HideDupFilter[] createFilters() 
    {
	if (filterMode != 268435456 &&
	    filterMode != 536870912)
	    return null;	
	HideDupFilter rval[] = new HideDupFilter[1];
	// The filter shares this element's seenValues table, so seen values accumulate across passes
	// until a state message clears them. The filter is kept so zoom-root updates reach it.
	thisFilter = rval[0] = new HideDupFilter(normalizer, seenValues, invert);
	return rval;
    }
    
    boolean invert; // invert the filter

    // what corner (above) to put it in
    int cornerCode;
    // reference for updateImage()
    Image overlayImage = null;

    private int parseCorner(String code) 
    {
	if (code.equalsIgnoreCase("TL"))
	    return 1;
	else if (code.equalsIgnoreCase("TR"))
	    return 2;
	else if (code.equalsIgnoreCase("CT"))
	    return 3;
	else if (code.equalsIgnoreCase("BL"))
	    return 4;
	else if (code.equalsIgnoreCase("BR"))
	    return 5;
	// Unrecognized corner codes fall back to the "TR" code.
	return 2;
    }

    /** param is bounds|group|label|displayDefault|color|attrib|corner,image|
	attribName|invert|normalizerClass|normalizerArg */
    private boolean parseHideSpec(Applet app, MediaTracker tracker, String val) 
    {
	if (val == null) return false;

	String parts[] = parseTokens(val, "|");
	// Exactly 11 parts are required, including the empty ones.
	if (parts.length != 11) return false;

	int idx = 0;
	String bnds = parts[idx++].trim();
	String tmp = parts[idx++].trim();
	String label = parts[idx++];
	displayDefault = parts[idx++].trim().equalsIgnoreCase("T");
	color = parseColor(parts[idx++].trim());
	attribute = parts[idx++].trim();
	String temp = parts[idx++];
	names.addElement(parts[idx++].trim());
	invert = parts[idx++].trim().equalsIgnoreCase("T");
	String classname = parts[idx++].trim();
	String arg = parts[idx++].trim();
	
	// An empty group part gives a standalone checkbox.
	groupName = (tmp.length() == 0) ? (null) : (tmp);
	Rectangle blist[] = 
	    parseRectangles(bnds);
	if (blist.length == 0 || blist[0] == null) return false;
	bounds = blist[0];
	if (blist.length == 2) {
	    mouseArea = blist[1];
	    if (mouseArea == null) return false;
	}

	// if there's a label, parse it out
	if (label.length() > 0) {
	    Rectangle tt = parseLabel(label);
	    // re-use the imageArea for the label 
	    // position, because it already exists
	    if (tt != null) imageArea = tt;
	}

	// confirm that the specified attrib is ok
	int dotpos = attribute.indexOf('.');
	// Rejects a leading or trailing dot; e.g. "size.max" gives attribute "size" and suffix "max",
	// and no dot leaves the suffix null.
	if (dotpos == 0 || dotpos + 1 >= attribute.length()) return false;
	if (dotpos > 0) {
	    attributeSuffix = attribute.substring(dotpos + 1);
	    attribute = attribute.substring(0, dotpos);
	}

	// is this a set indicator message?
	String args[] = parseTokens(temp, ",", true);
	// Two fields, e.g. "TL,flag.gif", select indicator mode and load the image synchronously on
	// tracker ID 2. A failed load leaves overlayImage null but keeps indicator mode.
	if (args.length == 2) {
	    cornerCode = parseCorner(args[0]);
	    try {
		overlayImage = 
		    applet.getImage(applet.getDocumentBase(), args[1]);
		tracker.addImage(overlayImage, 2);
		tracker.waitForID(2);
		tracker.removeImage(overlayImage);
	    } catch (Exception ex2) {
		System.err.println("ERROR: can't load image: "
				   + args[1] + " (" + ex2 + ")");
		overlayImage = null;
	    }
	    filterMode = 536870912;
	} else {
	    filterMode = 268435456;
	}

	// set up the normalizer
	if (classname.equals(STRING_NORMALIZER_KEY)) {
	    normalizer = new NormalizeAttribStr();
	} else if (classname.equals(NUMBER_NORMALIZER_KEY)) {
	    normalizer = new NormalizeAttribNumber();
	} else {
	    // try to load one up
	    try {
		normalizer = (NormalizeAttribValue) 
		    Class.forName(classname).newInstance();
	    } catch (Exception ex2) {
		System.err.println("ERROR: can't load attribute "
				   + "normalizer class: " + classname);
		return false;
	    }
	}
	// The normalizer's init result decides whether the whole spec is accepted.
	return normalizer.init(arg);
    }

    public interface NormalizeAttribValue 
    {
	/** performs any required initialization */
	public boolean init(String arg);

	/** returns a canonical representation of the node's attribute value */
	public Object normalize(NodeInterface node);
    }
    
    /** normalizes a string attribute: cut at the separator, trimmed and lower-cased */
    public class NormalizeAttribStr implements NormalizeAttribValue 
    {
	String attribName;
	int separator = -1;

	public boolean init(String arg) 
	{
	    String parts[] = parseTokens(arg, ",", true);

	    // Expects "attrib,sep"; the separator is the first character of the second part, or -1 (no
	    // cut) when that part has none. With "/", " Foo/Bar" normalizes to "foo".
	    if (parts.length != 2) return false;
	    attribName = parts[0];
	    try {
		separator = parts[1].charAt(0);
	    } catch (Exception ex2) {
		separator = -1;
	    }
	    return true;
	}

	public Object normalize(NodeInterface node) 
	{
	    String aval = null;
	    Object oo = node.getData(attribName);
	    aval = (oo == null) ? null : (oo.toString());

	    // every present value is normalized;
	    // a missing value gives null
	    if (aval != null) {
		// cut it back more if it contains a separator
		int pos;
		if (separator >= 0 && (pos = aval.indexOf(separator)) != -1)
		    aval = aval.substring(0, pos);
		aval = aval.trim().toLowerCase();
	    } else aval = null;
	    return aval;
	}
    }

    public class NormalizeAttribNumber implements NormalizeAttribValue 
    {
	String attribName;

	public boolean init(String arg) 
	{
	    String parts[] = parseTokens(arg, ",", true);
	    // Expects just the attribute name.
	    if (parts.length != 1) return false;
	    attribName = parts[0];
	    return true;
	}

	public Object normalize(NodeInterface node) 
	{
	    // Numbers are compared as Double keys, so equal values count as duplicates.
	    return new Double(node.getValue(attribName));
	}
    }

    
    public class HideDupFilter implements FilterInterface 
    {
	public HideDupFilter(NormalizeAttribValue decider, 
			     FastHashtable seenValues, boolean invert) 
	{
	    this.normalizer = decider;
	    this.seenValues = seenValues;
	    this.invert = invert;
	}

	private NormalizeAttribValue normalizer;
	private FastHashtable seenValues;
	private boolean invert;
	private NodeInterface zoomRoot;

	public void noteZoomRoot(NodeInterface rt) 
	{
	    zoomRoot = rt;
	}
    
	public void setEnumerationValues(HCDataInterface hcdi) 
	{
	}

	public boolean applyFilter(NodeInterface node, int[] range)
	{
	    boolean rval = true;
	    // A node is filtered only when some ancestor's TITLE equals the zoom root's TITLE; the
	    // zoom root itself and nodes outside it pass.
	    if (zoomRoot != null) {
		// nodes that are not descendents of the zoom root
		// pass unfiltered
		Object compTo = zoomRoot.getData("TITLE");
		boolean found = false;
		NodeInterface cur = node.getParent();
		while (cur != null) {
		    if (((cur.getData("TITLE")).equals(compTo))) {
			found = true;
		    }
		    cur = cur.getParent();
		}
		if (!found) return true;
	    }
	    
	    Object tmp = normalizer.normalize(node);
	    // A null normalized value is never recorded and always counts as unseen.
	    if (tmp != null) {
		// The first node with a value passes and records it; later equal values fail, so call
		// order decides which duplicate stays visible.
		rval = !seenValues.containsKey(tmp);
		if (rval) seenValues.put(tmp, null);
	    }

	    // Inverting shows only the duplicates and hides first occurrences.
	    return (invert) ? (!rval) : (rval);
	}

	public String[] getCompareValues() 
	{
	    return null;
	}
    }
}
