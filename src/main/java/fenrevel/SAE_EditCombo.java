/*
 * Provides an editable drop-down filter or indicator control whose entries each carry a DataSpec
 * cloned from one prototype. generateControls builds one control for each numbered
 * editcomboindicator definition, then each editcombofilter definition. parseSpec reads a
 * definition's fields, and parseFilterSpec fixes the prototype from the first parsed filter entry.
 * Later, action and setState clone that prototype for each new entry and add it to names and
 * filterTable before the superclass handles the value.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.PostOffice;

/** SupportAppletElement: EditCombo control
*/

public
class SAE_EditCombo extends SAE_FilterIndicator
{
    DataSpec prototype;	// set by parseFilterSpec during the super constructor

    public
    SAE_EditCombo(SupportApplet applet, MediaTracker tracker, String headerParamName, String def, boolean isElementIndicator)
    {
	super(applet, tracker, headerParamName, def, isElementIndicator);
	// With no applet or definition there is nothing to configure, so the cast to AdvChoice and the
	// editable switch are skipped.
	if(applet == null || def == null) return;
	AdvChoice it = (AdvChoice)control;
	it.setEditable(true);
    }

    public FastHashtable getState()
    {
	FastHashtable it = super.getState();
	// Adds the current entry list so setState can rebuild entries the user typed in, not just
	// restore the selection.
	it.put("list", ((AdvChoice)control).getItemList());
	return it;
    }

    public String setState(FastHashtable t)
    {
	String r = null;
	String s = (String)t.get("param");
	// A state table meant for another parameter is refused with "Not Found", so a caller can offer
	// the same table to each control in turn.
	if(!paramName.equals(s)) return "Not Found";
	try {
	    s = (String)t.get("checkstate");
	    checkbox.setState(s.equals("true") ? true : false);
	    String list[] = Statics.parseStrings((String)t.get("list"), ',');
	    // An empty list counts as success and returns null after only the checkbox has changed;
	    // the entries and the selection stay as they were.
	    if(list.length == 0) return r;
	    filterTable.clear();
	    AdvChoice it = (AdvChoice)control;
	    it.removeAll();
	    for(int i = 0; i < list.length; i++) {
		// Only entries the choice accepts get a DataSpec; without a prototype the entries are
		// listed but carry no filter, and a failed clone is skipped silently.
		if(it.addItem(list[i]) && prototype != null) {
		    try {
			DataSpec d = (DataSpec)prototype.clone();
			d.label = list[i];
			names.addElement(list[i]);
			filterTable.put(list[i], d);
		    }
		    catch(Exception e) {
		    }
		}
	    }
	    s = (String)t.get("value");
	    it.select(s);
	    // A value that is not among the rebuilt entries leaves a different selection, and this
	    // throw, like a missing key, leads to the error message naming the label or parameter.
	    if(!s.equals(it.getSelectedItem())) throw(new Exception());
	    // Replays the checkbox action so the restored checkbox and selection take effect as if the
	    // user had made them.
	    action(applet, checkbox, null);
	}
	catch(Exception e) {
	    String q = "Unable to set state for ";
	    if(labelText == null) q += paramName;
	    else q += labelText;
	    q += "'";
	    if(r != null) q += (": " + r);
	    r = q;
	}
	return r;
    }

    public static
    SupportAppletElement[] generateControls(SupportApplet applet, Object o, MediaTracker tracker)
    {
	FastVector v = new FastVector(5, 5);
	String def;
	SAE_EditCombo f;
	// Numbering stops at the first gap: with editcomboindicator1 and editcomboindicator3 defined
	// but not editcomboindicator2, only one indicator is built.
	for(int i = 1; ; i++) {
	    def = FieldApplet.parseVersion((int[])o, 4d, "editcomboindicator" + i, null, applet);
	    if(def == null) break;
	    f = new SAE_EditCombo(applet, tracker, "editcomboindicator" + i, def, true);
	    v.addElement(f);
	}
	for(int i = 1; ; i++) {
	    def = FieldApplet.parseVersion((int[])o, 4d, "editcombofilter" + i, null, applet);
	    if(def == null) break;
	    f = new SAE_EditCombo(applet, tracker, "editcombofilter" + i, def, false);
	    v.addElement(f);
	}
	SupportAppletElement c[] = new SupportAppletElement[0];
	if(v.size() > 0) {
	    c = new SupportAppletElement[v.size()];
	    v.copyInto(c);
	}
	return c;
    }

    public void
    action(SupportApplet applet, Object caller, Object arg)
    {
	// Text typed into the control with no entry yet gets a clone of the prototype labelled with
	// that text, so it filters like a listed value; if there is no prototype or the clone fails,
	// the exception is swallowed and the superclass still gets the value.
	if(caller == control && filterTable.get(arg) == null) {
	    try {
		DataSpec d = (DataSpec)prototype.clone();
		d.label = (String)arg;
		names.addElement(arg);
		filterTable.put(arg, d);
	    }
	    catch(Exception e) {
	    }
	}
	super.action(applet, caller, arg);
    }

    protected
    String parseSpec(SupportApplet applet, MediaTracker tracker, String spec)
    {
	if(spec == null) return "no definition";
	String s[] = parseTokens(spec, "|");
	// Fields in order: group, size and location, label, initial state, color, the indicator
	// location (indicators only), filter group, default value, filter list.
	if(s.length < 8) return "missing part of definition";

	int i = 0;
	String group = s[i++].trim();
	controlType = 5;

	String sizeLoc = s[i++].trim();

	String label = s[i++];

	initialState = s[i++].trim().equalsIgnoreCase("T") ? true : false;

	color = parseColor(s[i++].trim());

	if(isIndicator) {
	    // Indicators need exactly 9 fields, while filters accept 8 or more and read the filter
	    // list from the eighth field.
	    if(s.length != 9) return "missing part of definition";
	    indicatorLocation = getIndicatorLocation(s[i++].trim());
	}

	filterGroup = s[i++].trim();

	int dot = filterGroup.indexOf('.');
	// "grp.sub" becomes group "grp" and subgroup "sub"; ".sub" (dot first) and "grp." (dot last)
	// are rejected, and a name with no dot stays whole.
	if(dot == 0 || dot + 1 >= filterGroup.length()) {
	    return "bad filtergroup: " + filterGroup;
	}
	if(dot > 0) {
	    filterSubgroup = filterGroup.substring(dot + 1);
	    filterGroup = filterGroup.substring(0, dot);
	}

	defaultValue = s[i++].trim();

	if(isIndicator) {
	    autoEnum = setupAutoEnums(s[i], applet, tracker);
	    if(!autoEnum) {
		String q = parseFilterList(s[i++], applet, tracker);
		if(q != null) return "error in filter list: " + q;
	    }
	}
	else {
	    autoEnum = setupAutoEnums(s[i], null, null);
	    if(!autoEnum) {
		String q = parseFilterList(s[i++], null, null);
		if(q != null) return "error in filter list: " + q;
	    }
	}

	/* Parse out the group name. */
	/* A bad control specification is either a missing position
	specification or a bad filter group specification. */
	dot = group.indexOf('.');
	// "a.b" gives groupName "b"; no dot, a leading dot or a trailing dot gives null, which does
	// not fail the parse.
	if(dot < 1 || dot + 1 >= group.length()) {
	    groupName = null;
	}
	else {
	    groupName = group.substring(dot + 1);
	}
	
	/* Parse out the size and location info. */
	Rectangle r[] = parseRectangles(sizeLoc);
	if(r.length == 0 || r[0] == null) {
	    return "bad size definition: " + sizeLoc;
	}
	bounds = r[0];
	// With two rectangles, the first becomes the label's bounds and the second the control's
	// bounds.
	if(r.length == 2) {
	    sizeBounds = r[1];
	    if(sizeBounds == null) {
		return "bad size definition: " + sizeLoc;
	    }
	    /* Take apart the size rectangle. */
	    labelBounds = bounds;
	    bounds = sizeBounds;
	    sizeBounds = null;
	}
	if(label.length() > 0) {
	    Rectangle t = parseLabel(label);
	    if(t != null) imageBounds = t;
	}

	/* Indicators and filters post different message types. */
	if(isIndicator) messageType = 536870912;
	else messageType = 268435456;

	// Auto-enumerated lists need incoming messages to fill the entries, so the applet subscribes
	// only in that case.
	if(autoEnum) {
	    PostOffice.subscribe(applet, subscriptionMask, applet.applet_group);
	}

	return null;
    }

    /* Override of the superclass.  We need to add the one prototype DataSpec which will be
    cloned to represent all the other values. */
    protected
    boolean parseFilterSpec(String spec, Applet applet, MediaTracker tracker)
    {
	boolean b;
	try {
	    b = super.parseFilterSpec(spec, applet, tracker);
	}
	catch(Exception e) {
	    b = false;
	}
	// The prototype is taken only once: the AUTO_ENUM_LIST entry for auto-enumerated lists,
	// otherwise the DataSpec of the first listed name.
	if(b && prototype == null) {
        if (autoEnum) {
            prototype = (DataSpec)filterTable.get("AUTO_ENUM_LIST");
        }
        else {
    		String s = (String)names.elementAt(0);
            prototype = (DataSpec)filterTable.get(s);
        }
    }
	return b;
    }
}
