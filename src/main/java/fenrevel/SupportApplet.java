/*
 * An AWT applet that hosts a list of pluggable elements, each a SupportAppletElement built by the
 * static generateControls method of a class named in the "SupportAppletElements" parameter. It
 * routes painting, mouse, key, list and post-office messages to those elements. init only reads
 * parameters and subscribes to the field-initialized message. When that message arrives,
 * receivePOmessage stores the data interface, builds the ordinary elements, then builds the
 * SAE_Slider ones that need the data interface, and subscribes to the union of the elements'
 * message codes. Elements named in "sae_linked_filters" form an ordered chain: a change in one
 * rebuilds the options of those after it from the selections of those before.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Point;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import netscape.javascript.JSObject;

import postoffice.FieldInitializedMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

public class SupportApplet extends Applet implements HoneycombApplet {
	// controls permanent display of instrumentation
	public boolean DEBUG = Statics.INSTRUMENT;
	/**
	 * Set true only in parseParameters, when both applet.width and applet.height are positive.
	 */
	public boolean overrideAppletDim = false ;
	/**
	 * Parsed from the HCVersion parameter and passed as the Object argument to every
	 * generateControls call.
	 */
	private int[] hcVersion ;

	/**
	 * Group used by every PostOffice subscription; this default stays when applet.group is absent
	 * or its JavaScript lookup returns null.
	 */
	public String applet_group = "$#*!" ;
	private String appletId  = null ;
	String deselectAllText = "- Deselect All -";
	
	/**
	 * Every created element, in creation order; this is also the paint order and the index order
	 * of getState's array.
	 */
	FastVector elements = new FastVector(10,10);
	FastHashtable settings = new FastHashtable(9);
	Dimension appletSize = null;	

	/**
	 * Drawn at the top-left before the elements, and handed to each element as its background
	 * image.
	 */
	Image bgImage;
	MediaTracker tracker;

	// appearance parameters:
	Color borderColor = null;
	Color titleColor = Color.black;
	String titleText = null;
	Font titleFont = null;
	Point titlePoint = null;

	// flags to determine when different "threads" are finished:
	boolean drawReady = false;
	boolean controlsCreated = false;
	boolean initStarted = false;
	boolean initComplete = false;
	
	/**
	 * Null until a FieldInitializedMessage supplies it; finishSliderInit and updateLinkedFilters
	 * rely on it being set.
	 */
	private HCDataInterface dataInterface = null;

	// slider support:
	boolean sliderInitDone = false;
	boolean running = false;

	// number of SAE_Slider entries whose creation waits for the data interface
	int sliderCount = 0;
	
	public HCDataInterface getHCDataInterface() {
	    return dataInterface;
	}
	
    public String getGroup() {
        return applet_group ;
    }
    
    public String getID() {
        return appletId ;
    }
    
    public void setID(String t) {
        appletId = t ;
    }
    
    public boolean started() {
        return controlsCreated;
    }

    /**
     * Each saved state is offered to the elements in order until one answers something other than
     * "Not Found"; that answer goes into the result, or null if the element's param name is listed
     * in save_state.ignore_errors_from. Linked filters get their enum options restored before the
     * states are applied and their dynamic options rebuilt afterwards.
     */
    public String[] setState(Object[] states){
	    String[] values = new String[states.length];
	    String[] ignoreErrors = Statics.parseStrings(getParameter("save_state.ignore_errors_from"), ",");
		
	    //general reinstating of elements if in list element parm
	    String filtersParmList = getParameter("sae_linked_filters") ;
	    String[] filtersStrArray = null ;
	    // Restoring options first means the states below are applied against the restored option
	    // lists.
	    if (filtersParmList != null) {
		filtersStrArray = Statics.parseStrings(filtersParmList,"^") ;
		for ( int i = 0; i < filtersStrArray.length; i++ ) {
		    for (int j = 0; j < elements.size(); j++) {
			SupportAppletElement sae = (SupportAppletElement) elements.elementAt(j);
			if (filtersStrArray[i].equals(sae.paramName)) {
			    if (sae instanceof SAE_FilterIndicatorWithID) {
				((SAE_FilterIndicatorWithID)sae).restoreEnumOptions() ;
			    } else if (sae instanceof SAE_FilterIndicator) {
				((SAE_FilterIndicator)sae).restoreEnumOptions() ;
			    }
			}
		    }
		}

	    }
		    
	    for (int i = 0; i < states.length; i++) {
		values[i] = "Not Found";
		for (int j = 0; j < elements.size(); j++) {
		    // The first element whose answer differs from "Not Found" claims the state; if none
		    // does, values[i] holds the last element's answer.
		    values[i] = ((SupportAppletElement) elements.elementAt(j)).setState((FastHashtable) states[i]);
		    if (values[i] != "Not Found") {
			// Check to see if this error should be ignored
			int k = 0;
			// k reaches ignoreErrors.length only when no listed name matches the claiming element.
			for (k = 0; k < ignoreErrors.length; k++) {
			    if (ignoreErrors[k].equals(((SupportAppletElement) elements.elementAt(j)).getParamName()))
				break;
			}
			if (k < ignoreErrors.length)
			    values[i] = null;
			// We found it, so leave the loop.
			break;
		    }
		}
	    }

	    // call updateEnumOptions on all of the elements past the first
	    // that are on the list.  create selected HashMap and pass it.
	    if ( filtersStrArray != null ) {
		
		// Elements matching each chain name, in chain order; index k lines up with chain position
		// k only while each name matches exactly one element.
		ArrayList filterElements = new ArrayList() ;
		// Never cleared, so entries accumulate: with chain A^B^C, B receives A's selections and C
		// receives both A's and B's, keyed by spec name.
		HashMap selSet = new HashMap() ;
		int lowestPos = -1 ;
		for ( int i = 0; i < filtersStrArray.length; i++ ) {
		    for (int j = 0; j < elements.size(); j++) {
			SupportAppletElement sae = (SupportAppletElement) elements.elementAt(j);
			if (filtersStrArray[i].equals(sae.paramName)) {
			    filterElements.add(sae) ;
			}
		    }
		}
		// the first item needs no update
		for ( int i = 1; i < filtersStrArray.length; i++ ) {
		    for (int j = 0; j < elements.size(); j++) {
			SupportAppletElement sae = (SupportAppletElement) elements.elementAt(j);
			if (filtersStrArray[i].equals(sae.paramName)) {
			    if (sae instanceof SAE_FilterIndicatorWithID) {
				// Predecessors with no selection or a null spec name add nothing; a later
				// predecessor with the same spec name overwrites the earlier entry.
				for ( int k = 0; k < i; k++ ) {
				    SupportAppletElement oldsae = (SupportAppletElement) filterElements.get(k) ;				    
				    ArrayList curvec = new ArrayList() ;
				    String specName = null ;
				    if (oldsae instanceof SAE_FilterIndicatorWithID) {
					ArrayList vec = ((SAE_FilterIndicatorWithID)oldsae).getSelectedValues() ;
					if ((vec != null) && (vec.size() > 0)) {
					    curvec = vec ;
					}
					specName =( (SAE_FilterIndicatorWithID)oldsae).getSpecName() ;
				    } else if(oldsae instanceof SAE_FilterIndicator) {
					ArrayList vec = ((SAE_FilterIndicator)oldsae).getSelectedValues() ;
					if ((vec != null) && (vec.size() > 0)) {
					    curvec = vec ;
					}
					specName = ((SAE_FilterIndicator)oldsae).getSpecName() ;
				    }
				    if ((curvec != null) && (curvec.size() > 0) && (specName != null)) {
					selSet.put(specName,curvec) ;
				    }
				}
				((SAE_FilterIndicatorWithID)sae).updateDynamicEnumOptions(selSet, true);
			    } else if (sae instanceof SAE_FilterIndicator) {
				for ( int k = 0; k < i; k++ ) {
				    SupportAppletElement oldsae = (SupportAppletElement) filterElements.get(k) ;				    
				    ArrayList curvec = new ArrayList() ;
				    String specName = null ;
				    if (oldsae instanceof SAE_FilterIndicatorWithID) {
					ArrayList vec = ((SAE_FilterIndicatorWithID)oldsae).getSelectedValues() ;
					if ((vec != null) && (vec.size() > 0)) {
					    curvec = vec ;
					}
					specName =( (SAE_FilterIndicatorWithID)oldsae).getSpecName() ;
				    } else if(oldsae instanceof SAE_FilterIndicator) {
					ArrayList vec = ((SAE_FilterIndicator)oldsae).getSelectedValues() ;
					if ((vec != null) && (vec.size() > 0)) {
					    curvec = vec ;
					}
					specName = ((SAE_FilterIndicator)oldsae).getSpecName() ;
				    }
				    if ((curvec != null) && (curvec.size() > 0) && (specName != null)) {
					selSet.put(specName,curvec) ;
				    }
				}
				((SAE_FilterIndicator)sae).updateDynamicEnumOptions(selSet, true);
			    }
			    if (DEBUG) {
				System.out.println("updateEnumOptions for: " + sae.paramName);
			    }
			    // Only the first element bearing this chain name is updated.
			    break;
			}
		    }
		}
	    }
	    
	    return values;
	}
	
	/**
	 * One state per element in elements order; setState does not depend on this order because it
	 * matches each state by offering it to every element.
	 */
	public Object[] getState(){
		Object[] states = new Object[elements.size()];
		for (int i = 0; i < states.length; i++) {
			states[i] = ((SupportAppletElement) elements.elementAt(i)).getState();
		}
		return states;
	}
	
	/**
	 * Does nothing when the size already matches; otherwise records the size in appletSize and
	 * applies it, logging any exception instead of throwing.
	 */
	public void resizeApplet(int w, int h) {
	    if (DEBUG) {
		System.out.println("SupportApplet.resizeApplet: dim "+w+"x"+h+" getSize="+"("+this.getSize()+")");
	    }
	    
	    /* only do this if applet width and height is diff */
	    Dimension dim = this.getSize();
	    if ( dim.width == w && dim.height == h ) {
		return ;
	    }

	    try {
		appletSize = new Dimension(w,h);
		setSize(appletSize);
	    } catch (Exception e) {
		System.err.println("ERROR resizing applet: " + this.getID());
	    }
	}
	
	/**
	 * Evaluates s as JavaScript in the page's window through LiveConnect and returns the result's
	 * toString, or null when the result is null.
	 */
	public String accessJSObject(String s) {
	    JSObject win = (JSObject)JSObject.getWindow(this);
	    JSObject doc = (JSObject)win.getMember("document");
	    JSObject newWin = (JSObject)doc.getMember("location");
	    Object obj = win.eval(s);	    
	    System.out.println("accessJSObject: " + s + " returned: " + obj) ;
	    return (obj == null) ? null : obj.toString() ;
	}
	
	/**
	 * Parameters are parsed first so applet_group is final before the subscription; elements are
	 * not built until the field-initialized message arrives.
	 */
	public void init() {
		parseParameters();
		if (DEBUG) {
			System.out.println("SupportApplet init: subscribing to FieldInitializedMessage");
		}
		// 0x800000: FieldInitializedMessage
		PostOffice.subscribe(this, 8388608, applet_group);
	}

	/**
	 * The order matters: the tracker must exist before applyAppearance adds the background image
	 * to it, and images are awaited before any element is generated.
	 */
	private void createControls() {
		// some misc things:
		initStarted = true;
		if (DEBUG)
			System.out.println("SupportApplet " + this + " id = " + appletId + ": finishing init");

		// part 1: basic initialization stuff:

		// load images
		// make sure we do this before generateControls.
		tracker = new MediaTracker(this);

		// fix the appearance properties:
		applyAppearance();

		// load SAEs, initialize them, and put them into elements:
		setLayout(null);
		String saeNamesStr = getParameter("SupportAppletElements");
		Class[] saeNames;
		if (saeNamesStr == null) {
			// Default element set when the parameter is absent.
			saeNames = loadElementClasses("SAE_GSCText,SAE_StatusBar,SAE_FilterIndicator");
		} else {
			// check for certain required elements
			if ((saeNamesStr.indexOf("SAE_GSCText") < 0) && (saeNamesStr.indexOf("SAE_GSCTextWithID") < 0)) {
				saeNamesStr += ",SAE_GSCText";
			}
			if ((saeNamesStr.indexOf("SAE_StatusBar") < 0)) {
				saeNamesStr += ",SAE_StatusBar";
			}
			// ensure FilterIndicator is also loaded
			if ((saeNamesStr.indexOf("SAE_FilterIndicator") < 0) && (saeNamesStr.indexOf("SAE_FilterIndicatorWithID") < 0)) {
				saeNamesStr += ",SAE_FilterIndicator";
			}
			saeNames = loadElementClasses(saeNamesStr);			
		}
		// Argument types for the static generateControls(SupportApplet, Object, MediaTracker);
		// lookup exceptions are ignored.
		int argc = 3;
		Class[] sargs;
		sargs = new Class[argc];
		try {
			sargs[0] = Class.forName("fenrevel.SupportApplet");
			sargs[1] = Class.forName("java.lang.Object");
			sargs[2] = Class.forName("java.awt.MediaTracker");
		} catch (Exception e) {
		}
		Object args[] = new Object[argc];
		args[0] = this;
		args[1] = hcVersion;
		args[2] = tracker;

		// wait for images!
		try {
			// An interrupt just ends the wait; the background image is then dropped from the
			// tracker, leaving only images the elements add.
			tracker.waitForAll();
		} catch (InterruptedException i) {
		}
		tracker.removeImage(bgImage);

		// okay, go ahead and create the SAEs everybody!
		for (int i = 0; i < saeNames.length; i++) {
			// Null slots are names loadElementClasses could not load; a failure in one class is
			// logged and the loop goes on to the next.
			if (saeNames[i] != null) {
				try {
					// SAE_Slider cannot be initialized until 
					// 1) it receives FieldInitializedMessage, and
					// 2) applet data interface is created.
				    if (saeNames[i].getName().equals("fenrevel.SAE_Slider")) sliderCount++;
				    else {
					// invoke gets a null target because generateControls is static; each returned
					// element gets the background image and is appended.
					SupportAppletElement saes[] = (SupportAppletElement[])(SupportAppletElement[])saeNames[i].getMethod("generateControls", sargs).invoke(null, args);
					if (DEBUG) {
					    System.out.println("SupportApplet: generating controls for " + saeNames[i].getName());
					}
					for (int sae = 0; sae < saes.length; sae++) {
					    saes[sae].setBackgroundImage(bgImage);
					    elements.addElement(saes[sae]);
					}
				    }
				} catch (InvocationTargetException e) {
					System.err.println("ERROR: SupportApplet: error creating controls for "
						+ saeNames[i] + ": " + e.getTargetException());
					e.getTargetException().printStackTrace();
				} catch (Exception e) {
					System.err.println("ERROR: SupportApplet: error creating controls for "
						+ saeNames[i] + ": " + e);
				}
			}
		}
		// Set even if some element classes failed, so painting and started() proceed with whatever
		// was built.
		drawReady = true;
		controlsCreated = true;
		initComplete = true;

		repaint();
	}

	/**
	 * Builds SAE_Slider elements through a generateControls that takes the data interface as a
	 * fourth argument. It must run after createControls has counted sliderCount and after
	 * dataInterface is set. sliderInitDone is set even when nothing was built.
	 */
	public void finishSliderInit() {
	    if (DEBUG) {
		System.out.println("finishSliderInit: begin");
	    }

	    String saeNamesStr = "SAE_Slider";
	    Class[] saeNames = loadElementClasses(saeNamesStr);

	    int argc = 4;
		Class[] sargs;
		sargs = new Class[argc];
		try {
			sargs[0] = Class.forName("fenrevel.SupportApplet");
			sargs[1] = Class.forName("java.lang.Object");
			sargs[2] = Class.forName("java.awt.MediaTracker");
			sargs[3] = Class.forName("fenrevel.HCDataInterface");
		} catch (Exception e) {
		}
		Object args[] = new Object[argc];
		args[0] = this;
		args[1] = hcVersion;
		args[2] = tracker;
		args[3] = dataInterface;

		// okay, go ahead and create the SAEs everybody!
		if (DEBUG) {
		    System.out.println("finishSliderInit: saeSliderClassCnt = " + sliderCount);
		}
		// Only one class name is loaded, so at most one generateControls call happens when
		// sliderCount is 1 or more; a count of 0 builds no sliders.
		for (int i = 0; i < sliderCount && i < saeNames.length; i++) {
			if (saeNames[i] != null) {
			    try {
				if (saeNames[i].getName().equals("fenrevel.SAE_Slider")) {
				    SupportAppletElement saes[] = (SupportAppletElement[])(SupportAppletElement[])saeNames[i].getMethod("generateControls", sargs).invoke(null, args);
				    if (DEBUG) {
					System.out.println("finishSliderInit: generateControls for "+saeNames[i].getName());
				    }
				    for (int sae = 0; sae < saes.length; sae++) {
					saes[sae].setBackgroundImage(bgImage);
					elements.addElement(saes[sae]);
					if (DEBUG) {
					    System.out.println("finishSliderInit: adding control for " + saes[sae].getParamName());
					}
				    }
				}
			    } catch (InvocationTargetException e) {
					System.err.println("ERROR: SupportApplet: error creating controls for "
						+ saeNames[i] + ": " + e.getTargetException());
					e.getTargetException().printStackTrace();
				} 
				catch (Exception e) {
					System.err.println("ERROR: SupportApplet: error creating controls for "
						+ saeNames[i] + ": " + e);
				}
			}
		}
		repaint();
		sliderInitDone = true;
		if (DEBUG) {
		    System.out.println("finishSliderInit: end");
		}
	}

	/**
	 * Any exception from loading is logged and turned into a null return.
	 */
	public Image getImage(URL baseURL, String url) {
		Image img;
		try {
			img = super.getImage(baseURL, url);
			return img;
		} catch (Exception e) {
			System.err.println("ERROR: can't load image: " + url + " (" + e + ")");
			return null;
		}
	}

	/**
	 * A TimerThread is started only when instrumentation is on.
	 */
	public void start() {
	    running = true;
	    if (Statics.INSTRUMENT) {
		TimerThread tt = new TimerThread(this);
		tt.start();
	    }
	}

	public boolean isRunning() {
	    return running;
	}

	/**
	 * Only clears the running flag; elements and subscriptions stay in place.
	 */
	public void stop() {
	    running = false;
	}

	/**
	 * Removes this applet's PostOffice subscriptions.
	 */
	public void destroy() {
	    running = false;
	    PostOffice.unsubscribe(this);
	}

	public void paint(Graphics g) {
		update(g);
	}

	/**
	 * Clears the whole area, then, once drawReady is set, draws the background image, border,
	 * title and elements in list order. The color is reset before each element so one element's
	 * color does not carry into the next.
	 */
	public void update(Graphics g) {
		Dimension d = size();
		g.setColor(getBackground());
		g.fillRect(0, 0, d.width, d.height);

		if (drawReady) {
			// paint background, border and controls
			if (bgImage != null) {
				g.drawImage(bgImage, 0, 0, null);
			}
			if (borderColor != null) {
				g.setColor(borderColor);
				g.drawRect(0, 0, d.width - 1, d.height - 1);
			}
			if (titleText != null) {
				g.setColor(titleColor);
				g.setFont(titleFont);
				// titlePoint and titleFont are set together with titleText from parseLabelStr.
				g.drawString(titleText, titlePoint.x, titlePoint.y);
			}
			SupportAppletElement sae;
			for (int i = 0; i < elements.size(); i++) {
				g.setColor(getBackground());			// reset the color for each element
				sae = (SupportAppletElement) elements.elementAt(i);
				sae.paint(g);
			}
		}
	}

	/**
	 * Post-office events carry a HoneycombAppletMessage in arg; exceptions are printed and the
	 * event is still consumed. List select and deselect become an action call carrying the text of
	 * the item at index evt.arg.
	 */
	public boolean handleEvent(Event evt) {
		if (evt instanceof postoffice.MessageEvent) {
			try {
				receivePOmessage((HoneycombAppletMessage)evt.arg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		else if ((evt.id == Event.LIST_SELECT) || (evt.id == Event.LIST_DESELECT)) {
			if (Statics.INSTRUMENT_LEVEL3) {
				System.out.println("recv event: LIST " + evt.toString());
			}
			return action(evt, ((List) evt.target).getItem(((Integer) evt.arg).intValue()));
		}
		else {
			return super.handleEvent(evt);
		}
	}

	/** Location for handling all incoming messages from the post office:
	* FieldInitializedMessage, linked filter updates, and messages
	* passed on to the subscribing elements.
	*/
	public void receivePOmessage(HoneycombAppletMessage msg) throws Exception {
		if (msg.messageCode != 67109376 && Statics.INSTRUMENT_LEVEL2) {
			System.out.println("SupportApplet " + this + " received message: " + msg + " code: " + Integer.toHexString(msg.messageCode));
		}
		// 0x800000: FieldInitializedMessage
		if ((msg.messageCode & 0x800000) == 8388608) {
			// all elements need to know when the field applet is ready
			if (!sliderInitDone) {
				FieldInitializedMessage fim = (FieldInitializedMessage) msg;
				dataInterface = fim.getHCDataInterface();
				createControls();
				finishSliderInit();
				// update subscriptions
				int subscriptions = combineSubscriptions();
				if (subscriptions > 0) {
				    PostOffice.subscribe(this, subscriptions, applet_group);
				}
			}
		}
		// linked filter update for the named element
		else if (msg.messageCode == 67109888 && msg.SAEname != null) {
		    updateLinkedFilters(msg.SAEname) ;
		}
		else {
		    // Passed to each subscribing element; a repaint follows each element that reports a
		    // change, except a frozen mouse-over element.
		    SupportAppletElement sae;
		    for (int i = 0; i < elements.size(); i++) {
			sae = (SupportAppletElement) elements.elementAt(i);
			if (sae.subscribesTo(msg.messageCode)) {
			    if (sae.receivePOmessage(msg)) {
				if (sae instanceof SAE_MouseOver) { 
				    if (((SAE_MouseOver)sae).isMoboxFrozen()) {
					continue;
				    }
				}
				repaint();
			    }
			}
		    }
		}
	}

	/**
	 * Every element whose area contains the point receives the click, overlapping ones included;
	 * the event is always consumed.
	 */
	public boolean mouseUp(Event e, int x, int y) {
		SupportAppletElement sae;
		for (int i=0; i<elements.size(); i++) {
			sae = (SupportAppletElement) elements.elementAt(i);
			if (sae.mouseIn(x,y)) {
				sae.mouseUp(this, x, y);
			}
		}
		return true;
	}

	/**
	 * Routed by the event's target control; every element that uses it receives the key.
	 */
	public boolean keyUp(Event e, int key) {
		SupportAppletElement sae;
		for (int i=0; i<elements.size(); i++) {
			sae = (SupportAppletElement) elements.elementAt(i);
			if (sae.usesControl(e.target)) {
				sae.keyUp(this, e.target, key);
			}
		}
		return true;
	}

	/**
	 * Routed the same way as keyUp, by target control.
	 */
	public boolean action(Event e, Object arg) {
		SupportAppletElement sae;
		for (int i=0; i<elements.size(); i++) {
			sae = (SupportAppletElement) elements.elementAt(i);
			if (sae.usesControl(e.target)) {
				sae.action(this, e.target, arg);
			}
		}
		return true;
	}

    /**
     * No-op when sae_linked_filters is absent or s is not in the chain. Otherwise every filter
     * after s first has its filter group removed from the data interface, then has its dynamic
     * options rebuilt from its predecessors. With chain A^B^C and s "A", the groups of B and C are
     * removed, then B gets A's selections and C gets A's and B's.
     */
    public void updateLinkedFilters(String s) {
	String filtersParmList = getParameter("sae_linked_filters") ;
	if (filtersParmList == null) {
	    return;
	}
	
	String[] filtersStrArray = Statics.parseStrings(filtersParmList,"^") ;
	ArrayList filterElements = new ArrayList() ;
	HashMap selSet = new HashMap() ;

	int startPos = -1 ;
	for ( int i = 0; i < filtersStrArray.length; i++ ) {
	    for (int j = 0; j < elements.size(); j++) {
		SupportAppletElement sae = (SupportAppletElement) elements.elementAt(j);
		if (filtersStrArray[i].equals(sae.paramName)) {
		    filterElements.add(sae) ;
		}
	    }
	    
	    // Matched case-insensitively; if a name repeats, the last position wins.
	    if (s.equalsIgnoreCase(filtersStrArray[i])) {
		startPos = i ;
	    }
	}
	
	// When s is last in the chain, nothing follows it, so no group is removed.
	if ( (startPos != -1) && (startPos < (filtersStrArray.length -1)) ) {
	    // we want to remove stuff following this
	    for ( int i = startPos + 1; i < filtersStrArray.length; i++ ) {
		for (int j = 0; j < elements.size(); j++) {
		    SupportAppletElement sae = (SupportAppletElement) elements.elementAt(j);
		    // Positions whose name equals s exactly are skipped.
		    if ((filtersStrArray[i].equals(sae.paramName)) && (!s.equals(filtersStrArray[i]))) {
			if (sae instanceof SAE_FilterIndicatorWithID) {
			    ((FieldApplet)dataInterface).removeFilterGroup(((SAE_FilterIndicatorWithID)sae).filterGroup2) ;
			} else if (sae instanceof SAE_FilterIndicator) {
			    ((FieldApplet)dataInterface).removeFilterGroup(((SAE_FilterIndicator)sae).filterGroup) ;
			}
			if (DEBUG) {
			    System.out.println("removing filterGroup for: " + sae.paramName);
			}
			break;
		    }
		}
	    }
	}
	
	// Every later filter group is removed before any options are rebuilt.
	if ( startPos != -1 ) {
	    for ( int i = startPos + 1; i < filtersStrArray.length; i++ ) {
		for (int j = 0; j < elements.size(); j++) {
		    SupportAppletElement sae = (SupportAppletElement) elements.elementAt(j);
		    if ((filtersStrArray[i].equals(sae.paramName)) && (!s.equals(filtersStrArray[i]))) {
			if (sae instanceof SAE_FilterIndicatorWithID) {
			    for ( int k = 0; k < i; k++ ) {
				SupportAppletElement oldsae = (SupportAppletElement) filterElements.get(k) ;
				ArrayList curvec = new ArrayList() ;
				String specName = null ;
				if (oldsae instanceof SAE_FilterIndicatorWithID) {
				    ArrayList vec = ((SAE_FilterIndicatorWithID)oldsae).getSelectedValues() ;
				    if ((vec != null) && (vec.size() > 0)) {
					curvec = vec ;
				    }
				    specName =( (SAE_FilterIndicatorWithID)oldsae).getSpecName() ;
				} else if(oldsae instanceof SAE_FilterIndicator) {
				    ArrayList vec = ((SAE_FilterIndicator)oldsae).getSelectedValues() ;
				    if ((vec != null) && (vec.size() > 0)) {
					curvec = vec ;
				    }
				    specName = ((SAE_FilterIndicator)oldsae).getSpecName() ;
				}
				if ((curvec != null) && (curvec.size() > 0) && (specName != null) ) {
				    selSet.put(specName,curvec) ;
				}
			    }
			    ((SAE_FilterIndicatorWithID)sae).updateDynamicEnumOptions(selSet, false) ;
			} else if (sae instanceof SAE_FilterIndicator) {
			    for ( int k = 0; k < i; k++ ) {
				SupportAppletElement oldsae = (SupportAppletElement) filterElements.get(k) ;
				ArrayList curvec = new ArrayList() ;
				String specName = null ;
				if (oldsae instanceof SAE_FilterIndicatorWithID) {
				    ArrayList vec = ((SAE_FilterIndicatorWithID)oldsae).getSelectedValues() ;
				    if ((vec != null) && (vec.size() > 0)) {
					curvec = vec ;
				    }
				    specName =( (SAE_FilterIndicatorWithID)oldsae).getSpecName() ;
				} else if(oldsae instanceof SAE_FilterIndicator) {
				    ArrayList vec = ((SAE_FilterIndicator)oldsae).getSelectedValues() ;
				    if ((vec != null) && (vec.size() > 0)) {
					curvec = vec ;
				    }
				    specName = ((SAE_FilterIndicator)oldsae).getSpecName() ;
				}
				if ((curvec != null) && (curvec.size() > 0) && (specName != null) ) {
				    selSet.put(specName,curvec) ;
				}
			    }
			    ((SAE_FilterIndicator)sae).updateDynamicEnumOptions(selSet, false) ;
			}
			if (DEBUG) {
			    System.out.println("updateEnumOptions for: " + sae.paramName);
			}
			break;
		    }
		}
	    }
	}
    }

    /**
     * Forwards to every SAE_MouseOver element; a frozen one no longer triggers repaints in
     * receivePOmessage.
     */
    public void freezeMobox(boolean b) {
	for (int i=0; i<elements.size(); i++) {
	    SupportAppletElement sae = (SupportAppletElement) elements.elementAt(i);
	    if ( sae instanceof SAE_MouseOver ) {
		((SAE_MouseOver)sae).freezeMobox(b) ;
	    }
	}
    }

	/** retrieves parameters and assigns them to the appropriate settings values */
	private void parseParameters() {
	        
// Get the applet ID.
	        appletId = getParameter("applet.ID") ;
		// Both stay 0 when absent; a non-numeric value throws NumberFormatException out of init.
		int w = 0 ;
		int h = 0 ;

// Get the width and height from parameters list
		String awStr = getParameter("applet.width") ;
		if ( awStr != null ) {
		    w = Integer.parseInt(awStr) ;
		}
		String ahStr = getParameter("applet.height") ;
		if ( ahStr != null ) {
		    h = Integer.parseInt(ahStr) ;
		}
	
// if the height and width is set, then use it.
		if ( w > 0 && h > 0 ) {
		    if (DEBUG) {
			System.out.println("Using applet dim from params: applet.width = "+w+" applet.height = "+h+ " ID=" + getID());
		    }
		    overrideAppletDim = true ;
		    resizeApplet(w,h) ;
		}
	

		String dallStr = getParameter("sae.deselect_all.text") ;
		if ( dallStr != null ) {
		    deselectAllText = dallStr ;
		}
	
// Determine which post office group this applet will communicate with. 
		String groupStr = getParameter("applet.group") ;
		if ( groupStr != null ) {
		    applet_group = groupStr ;
		}
		
// if the first few characters of applet_group are "JSObject.", then the rest 
// of the string is evaluated as javascript and the result is used as the applet_group name.
		if ( applet_group.startsWith("JSObject.") ) {
		    System.out.println("*** found JSObject applet group");
		    int idx = applet_group.indexOf(".") + 1 ;
		    String s = applet_group.substring(idx) ;
		    String appgroup = accessJSObject(s) ;
		    if ( appgroup == null ) {
			applet_group = "$#*!" ;
			System.out.println("Warning: JSObject ref for applet.group was null; resetting to default") ;
		    } else {
			applet_group = appgroup ;
			System.out.println("Notice: using JSObject ref for applet.group: " + applet_group) ;
		    }
		}
	
		// get HCVersion
		hcVersion = VersionManager.parseVersion(getParameter("HCVersion"));

		// Display the full name and version of parent applet.
		String appletNameStr = getParameter("loader.applet_name") ;
		if ( appletNameStr == null ) {
		    appletNameStr = "Support Applet" ;
		}
		if (DEBUG) {
			System.out.println(appletNameStr + ": parsing parameters for v" + VersionManager.versionToString(hcVersion) + " spec");
		}

	}

	/**
	 * True for "1", "true" or "yes" in any case, and false when the parameter is absent.
	 */
	private boolean readBooleanParam(String column) {
		String str = getParameter(column);
		return (str != null) && (str.equalsIgnoreCase("1") || str.equalsIgnoreCase
			("true") || str.equalsIgnoreCase("yes"));
	}

	/**
	 * Must run after the tracker exists. Colors are hex RGB, so "FF0000" gives red; a missing or
	 * malformed value throws, is caught, and leaves the default, which for the border means none
	 * is drawn.
	 */
	private void applyAppearance() {
		// background image
		if (getParameter("applet.bg.image") != null) {
			bgImage = getImage(getDocumentBase(), getParameter("applet.bg.image").trim());
			tracker.addImage(bgImage, 0);
			tracker.checkID(0, true);
		}
		// border color
		try {
			borderColor = new Color(Integer.parseInt(getParameter("applet.border.color").trim(),16));
		} catch (Exception e) {
		}
		// background color
		try {
			setBackground(new Color(Integer.parseInt(getParameter("applet.bg.color").trim(),16)));
		} catch (Exception e) {
		}
		// applet title
		String labelStr = getParameter("applet.title");
		if (labelStr != null) {
			// The result holds text, point, font and color in that order; null leaves the applet
			// without a title.
			Object[] objs = SupportAppletElement.parseLabelStr(labelStr);
			if (objs != null) {
				titleText = (String) objs[0];
				titlePoint = (Point) objs[1];
				titleFont = (Font) objs[2];
				titleColor = (Color) objs[3];
			}
		}
	}

	/**
	 * Takes comma-separated short names and loads each as "fenrevel." plus the name; a name that
	 * fails leaves null in its slot, and empty input gives an empty array.
	 */
	private Class[] loadElementClasses(String classStr) {
		try {
			classStr = classStr.trim();
			if (classStr.length() == 0) {
				throw new Exception();
			}
			FastStringTokenizer fst = new FastStringTokenizer(classStr, ",");
			Class[] classes = new Class[fst.countTokens()];
			String classname = null;
			for (int i = 0; i < classes.length; i++) {
				try {
					classname = fst.nextToken().trim();
					classes[i] = Class.forName("fenrevel." + classname);
				} catch (Exception e) {
					System.err.println("ERROR: Support Applet: couldn't load SAE: " + classname);
					classes[i] = null;
				}
			}
			return classes;
		} catch (Exception e) {
			System.err.println("ERROR: Support Applet: error loading SAEs: " + e);
			return new Class[0];
		}
	}

	/**
	 * Combines the elements' codes with bitwise OR, so codes 0x4 and 0x10 give 0x14.
	 */
	private int combineSubscriptions() {
		int totalSubscriptionCode = 0;
		SupportAppletElement sae;
		for (int i = 0; i < elements.size(); i++) {
			sae = (SupportAppletElement) elements.elementAt(i);
			totalSubscriptionCode |= sae.getSubscriptions();
		}
		if (DEBUG) {
			System.out.println("SupportApplet "+ appletId + ": got subscriptions -- " + Integer.toHexString(totalSubscriptionCode));
		}
		return totalSubscriptionCode;
	}
}
