/*
 * Creates one checkbox control from the versioned "mouseoverclick" parameter and broadcasts its
 * state to the applet's post-office group. Every toggle, whether from the checkbox, a click in
 * mouseArea or restored state, goes through action, which posts a MouseOverStateMessage tagged
 * with this control's id. The message carries the negation of the checkbox state. The
 * configuration is "location|label|checked|color".
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.HoneycombAppletMessage;
import postoffice.MouseOverStateMessage;
import postoffice.PostOffice;

public class SAE_MouseOverClick extends SupportAppletElement {

	SupportApplet applet = null;
	Component label = null;
	Checkbox checkbox;
	String name;
	Color color;
	boolean checkedInitially = true;
	Rectangle location = null;
	Rectangle mouseArea = null;


	/**
	 * A null applet or configuration, or a parse failure, leaves checkbox null, and
	 * generateControls then discards the element.
	 */
	public SAE_MouseOverClick(SupportApplet applet, MediaTracker tracker, String param, String cfg) {
		if (applet == null || cfg == null)
			return;

		controlId = getSAEid();
		paramName = param;
		this.applet = applet;

		if (!parseConfig(applet, tracker, cfg)) {
			System.err.println("ERROR: SupportApplet: can't parse '" + cfg + "'");
			return;
		}

		label = new Label();
		label.reshape(location.x, location.y, 0,0);
		checkbox = addCheckControl(applet, color, checkedInitially, location, label, null);

	    // Posts the initial state at construction, so other group members receive it without
	    // waiting for a click.
	    action(applet, checkbox, null);
	}

	// State Persistence Methods
	public FastHashtable getState() {
		FastHashtable state = new FastHashtable(7);

		state.put("param", paramName.toLowerCase());
		state.put("checkstate", (checkbox.getState()?"true":"false") );
		return state;
	}

	/**
	 * Returns null on success, "Not Found" when the param differs, or a failure message, for
	 * example when the "checkstate" entry is missing.
	 */
	public String setState(FastHashtable ht) {

		String param = (String)ht.get("param");
		String result = null;

		if (!paramName.equals(param))
			return "Not Found";

		try {
			String checkstate = (String)ht.get("checkstate");
			checkbox.setState((checkstate.equals("true")));

			action(applet,checkbox,null);
		} catch (Exception e) {
			result = "Unable to set state for " + param;
		}

		return result;
	}


	/**
	 * Returns an empty array, or exactly one element when the parameter exists at version 4.0 or
	 * above and the checkbox was created.
	 */
	public static SupportAppletElement[] generateControls(SupportApplet applet, Object data, MediaTracker tracker) {

		FastVector v = new FastVector(5,5);
		String cfgstr;

		double minimumVersion = 4.0;
		cfgstr = FieldApplet.parseVersion((int [])data,minimumVersion,"mouseoverclick",null,applet);

		if ( cfgstr != null) {
			SAE_MouseOverClick sae = new SAE_MouseOverClick(applet,tracker,"mouseoverclick", cfgstr);
			if (sae.checkbox != null) v.addElement(sae);
		}

		SupportAppletElement [] out = new SupportAppletElement[0];
		if (v.size() > 0) {
			out = new SupportAppletElement[v.size()];
			v.copyInto(out);
		}
		return out;
	}


	public boolean mouseIn(int x, int y) {
	  return (mouseArea != null && mouseArea.inside(x,y));
	}

	public boolean usesControl(Object control) {
	  return (control != null && control == checkbox);
	}

	public Component getPrimaryControl() { return label; }

	public void mouseUp(SupportApplet applet, int x, int y) {
	  checkbox.setState(!checkbox.getState());
      action(applet, checkbox, null);
	}

	public void action(SupportApplet applet, Object control, Object arg) {
	    if (control != checkbox) return;
	    // A checked box sends false and an unchecked box sends true.
	    HoneycombAppletMessage rm = new MouseOverStateMessage(!checkbox.getState());
		rm.SAEid = controlId;
        if (rm!=null)
	        PostOffice.post(rm, applet.getGroup());
	}

	private boolean parseConfig (Applet applet, MediaTracker tracker, String cfg) {
		if (cfg == null) return false;
		String [] toks = parseTokens(cfg, "|", true);

		// Exactly four fields are required; more or fewer rejects the configuration.
		if ( toks.length != 4 ) return false;

		int t = 0;

		String location		= toks[t++].trim();
		String label		= toks[t++]; // don't trim label
		checkedInitially	= toks[t++].trim().equalsIgnoreCase("T");
		color				= parseColor(toks[t++].trim());

		Rectangle rects[] = parseRectangles(location);
		if ( rects.length == 0 || rects[0] == null )
			return false;

		this.location = rects[0];

		// A second rectangle in the location field becomes the area where mouseUp toggles the
		// checkbox.
		if ( rects.length == 2 ) {
			mouseArea = rects[1];
			if (mouseArea == null)
				return false;
		}

		if ( label.length() > 0) {
			Rectangle rect = parseLabel(label);
		}
		return true;
	}
}
