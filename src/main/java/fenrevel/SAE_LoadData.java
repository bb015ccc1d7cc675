/*
 * Builds a checkbox (and optionally a button) from a pipe-delimited "loaddata" configuration and
 * drives a LoaderThread that fetches data on a cron schedule. The constructor must parse the
 * configuration first, then create the checkbox, then the loader, and only then start the thread.
 * The checkbox switches the loader's running flag on and off, and the button asks for an immediate
 * load. The honeycomb data interface arrives later through a post-office update message. It is
 * kept behind synchronized accessors because the loader thread is handed this element.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;

public class SAE_LoadData extends SupportAppletElement {

	int subscriptionMask = 67109888;

	SupportApplet applet = null;
	Component label = null;
	Checkbox checkbox;
	private String buttonName;
	private Button button;
	private boolean buttonChecksBox = false;
	FastVector names = new FastVector(1, 10);
	Color color;
	boolean checkedInitially = true;
	Image image = null;
	Rectangle location = null;
	Rectangle mouseArea = null;
	Rectangle imageArea = null;

	HCDataInterface dataInterface;
	CronSchedule schedule;
	long serverTime;
	double ageWindow;
	String nodeAttribId;
	String ageAttributeId;

	DataLoader dataLoader;
	String updateDataUrl;
	boolean reloadFlag;
	char symbol;

	LoaderThread loader;

	/**
	 * Returns early on a null applet or configuration, or on a parse failure, which leaves loader
	 * null; generateControls checks that field to drop a broken element.
	 */
	public SAE_LoadData(SupportApplet applet, MediaTracker tracker,
			String param, String cfg) {
		if (applet == null || cfg == null)
			return;

		controlId = getSAEid();
		paramName = param;
		this.applet = applet;

		if (!parseConfig(applet, tracker, cfg)) {
			System.err.println("ERROR: SAE_LoadData: can't parse '" + cfg + "'");
			return;
		}

		label = new Label();
		label.reshape(location.x, location.y, 0, 0);
		checkbox = addCheckControl(applet, color, checkedInitially, location,
				label, null);

		loader = new LoaderThread(this, schedule, serverTime, ageWindow, nodeAttribId,
				ageAttributeId, dataLoader, updateDataUrl,reloadFlag,symbol,
				applet.getParameter("HC.UserID"), (applet.getParameter("loaddata.urlIsFile") != null));

		// Pushes the initial checkbox state into the loader before start(), so the thread begins
		// already running or paused as configured.
		action(applet, checkbox, null);
		loader.start();
	}

	public synchronized HCDataInterface getHCDI() { return dataInterface; }

	public synchronized void setHCDI(HCDataInterface hcdi) { dataInterface = hcdi; }

	// State Persistence Methods

	public FastHashtable getState() {
		FastHashtable state = new FastHashtable(7);

		state.put("param",paramName.toLowerCase());
		state.put("checkstate", (checkbox.getState() ? "true" : "false"));

		return state;
	}

	/**
	 * Returns null on success, "Not Found" when the stored param is not this control's, or an
	 * error message otherwise. getState stores the param lower-cased while this uses an exact
	 * equals, so a round trip matches only because paramName is "loaddata".
	 */
	public String setState(FastHashtable ht) {
		String param = (String)ht.get("param");
		String result = null;
		String detail = null;

		if (!paramName.equals(param))
			return "Not Found";

		try {
			String checkstate = (String)ht.get("checkstate");
			// A missing "checkstate" entry raises a NullPointerException here, which the catch
			// below turns into the error message.
			checkbox.setState(checkstate.equals("true"));
			action(applet,checkbox,null);
		}
		catch (Exception e) {
			result = "Unable to set state for "+
						"load data duplicates control '";
			result += (labelText == null) ? param : labelText;
			result += "'";

			if (detail != null)
				result += ": "+detail;
		}

		return result;
	}


	/**
	 * Produces an empty array, or a single element when the versioned "loaddata" parameter
	 * (minimum 4.0) exists and the element built successfully.
	 */
	public static SupportAppletElement[] generateControls(SupportApplet applet, Object data, MediaTracker tracker) {

		FastVector v = new FastVector(5,5);
		String cfgstr;

		double minimumVersion = 4.0;
		cfgstr = FieldApplet.parseVersion((int [])data,minimumVersion,"loaddata",null,applet);

		if (cfgstr != null) {
			SAE_LoadData sae = new SAE_LoadData(applet,tracker,"loaddata", cfgstr);
			if (sae.loader != null) v.addElement(sae);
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
	  	return (control != null && (control == checkbox || control == button));
	}

	public FastVector getNames() { return names; }

	public Component getPrimaryControl() { return label; }

	/**
	 * A click inside mouseArea toggles the checkbox exactly as a direct checkbox click would.
	 */
	public void mouseUp(SupportApplet applet, int x, int y) {
		checkbox.setState(!checkbox.getState());
		action(applet, checkbox, null);
	}

	public void action(SupportApplet applet, Object control, Object arg) {
		if (control == checkbox)
			loader.setRunning(checkbox.getState());
		else if (control == button){
			// When enabled, a button press first unchecks the box and pauses scheduled loading,
			// then performs a one-off realtime load.
			if (buttonChecksBox) {
				checkbox.setState(false);
				loader.setRunning(checkbox.getState());
			}
			loader.loadRealtime();
		}
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		if (imageArea != null && image != null) {
			drawClipped(g, imageArea, image);
			imageArea.width = image.getWidth(null);
			imageArea.height = image.getHeight(null);
		}
	}

	/**
	 * Matches only when the class value equals the whole mask; it is not a bit test.
	 */
	public boolean subscribesTo(int cls) { return (cls == subscriptionMask); }
	public int getSubscriptions() { return subscriptionMask; }

	/**
	 * Keeps only the first delivered interface and ignores later ones. A message that is not an
	 * HCUpdateMessage throws ClassCastException.
	 */
	public boolean receivePOmessage(HoneycombAppletMessage m) throws Exception {
		if (getHCDI() == null)
			setHCDI(((HCUpdateMessage)m).hcdi);
		return true;
	}

	/**
	 * Restores the background inside r, using a clipped copy so the background image drawn from
	 * the origin shows only its matching region. The copy is disposed before the image is drawn
	 * unclipped at r's corner.
	 */
	private void drawClipped(Graphics g, Rectangle r, Image img) {
        Graphics g2 = g.create();
		g2.clipRect(r.x, r.y, r.width, r.height);

        if (backgroundImage != null)
		    g2.drawImage(backgroundImage, 0, 0, null);
        else
            g2.clearRect(r.x, r.y, r.width, r.height);

		g2.dispose();

		g.drawImage(img, r.x, r.y, null);
	}

	/**
	 * Expects at least 14 fields: location, label, checked, color, name, serverTime, schedule,
	 * ageWindow, ageAttributeId, nodeAttribId, loader class, updateDataUrl, reloadFlag and symbol.
	 * An optional 15th field is "name^rect" for a button, and an optional 16th is the
	 * buttonChecksBox flag.
	 */
	private boolean parseConfig(Applet applet, MediaTracker tracker, String cfg) {
		if (cfg == null) return false;
		String [] toks = parseTokens(cfg, "|");

		// check for minimum required number of tokens
		if ( toks.length < 14 ) return false;

		int t = 0;

		String location		= toks[t++].trim();
		String label		= toks[t++]; // don't trim label
		checkedInitially	= toks[t++].trim().equalsIgnoreCase("T");
		color				= parseColor(toks[t++].trim());
		names.addElement(toks[t++].trim());
		String serverTime	= toks[t++].trim();
		String schedule		= toks[t++].trim();
		String ageWindow	= toks[t++].trim();
		ageAttributeId		= toks[t++].trim();
		nodeAttribId		= toks[t++].trim();
		String loader		= toks[t++].trim();
		updateDataUrl		= toks[t++].trim();
		reloadFlag			= toks[t++].trim().equalsIgnoreCase("t");
		// Only the first character of the token is kept, so the token must not be empty.
		symbol				= toks[t++].trim().charAt(0);

		if (toks.length>14){
			// [button name]^[location]
			String [] buttonToks	= parseTokens(toks[t++], "^");
			buttonName	= buttonToks[0].trim();
			Rectangle buttonLocation = parseRectangle(buttonToks[1]);
			if (buttonLocation ==null) {
				System.out.println("SAE_LoadData Param Error: Invalid button location");
				return false;
			}
			button = addButtonControl( applet, buttonName, buttonLocation );
			button.setVisible(true);
		}
		if (toks.length>15){
			buttonChecksBox	= toks[t].trim().equalsIgnoreCase("T");
		}

		// The location field yields one rectangle for the checkbox, or two, where the second
		// becomes the mouse hit area.
		Rectangle rects[] = parseRectangles(location);
		if ( rects.length == 0 || rects[0] == null )
			return false;

		this.location = rects[0];

		if ( rects.length == 2 ) {
			mouseArea = rects[1];
			if (mouseArea == null)
				return false;
		}

		if ( label.length() > 0) {
			Rectangle rect = parseLabel(label);

			if ( rect != null )
				imageArea = rect;
		}
		//parse serverTime
		try {
			this.serverTime = Long.valueOf(serverTime);
		}
		catch (Exception e) {
			System.err.println("SAE_LoadData: invalid serverTime: "+serverTime);
			return false;
		}

		try {
			// The offset is the gap between server and local clocks in whole seconds. For example,
			// a serverTime 5000 ms ahead of currentTimeMillis gives 5.
			this.schedule = new CronSchedule(schedule, (this.serverTime-System.currentTimeMillis())/1000);
		}
		catch(DataException e){
			System.out.println("SAE_LoadData: invalid schedule\nReason: "+e.getMessage());
			return false;
		}
		catch (Exception e) {
			System.err.println("SAE_LoadData (failed schedule parse): "+e.getMessage());
			return false;
		}

		try {
			this.ageWindow = Double.valueOf(ageWindow);
		}
		catch (Exception e) {
			// An unparsable ageWindow becomes -1, which skips the ageAttributeId requirement
			// below.
			System.err.println("SAE_LoadData: invalid ageWindow: "+ageWindow+". Skip aging nodes.");
			this.ageWindow = -1;
		}
		if(this.ageWindow>0 && this.ageAttributeId.length()==0){
			System.err.println("SAE_LoadData: no ageAttributeId specified");
			return false;
		}
		if(this.nodeAttribId.length()==0){
			System.err.println("SAE_LoadData: no nodeAttribId specified");
			return false;
		}
		try{
			// The class name is resolved inside the fenrevel package, so "Foo" loads fenrevel.Foo.
			// It needs a public no-argument constructor, and a class that is not a DataLoader
			// fails the cast and lands in the catch.
			dataLoader = (DataLoader)Class.forName("fenrevel."+loader).newInstance();
		}catch(Exception e){
			System.err.println("ERROR: can't load data loader class: "+loader);
			return false;
		}
		if(updateDataUrl.length()==0){
			System.err.println("SAE_LoadData: no updateDataUrl specified");
			return false;
		}

		return true;
	}
}
