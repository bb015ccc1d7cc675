/*
 * Shows a combo of named saved states, with optional apply, details and manage buttons, and moves
 * state between the applets of one applet group. To apply a state, it fetches state XML from an
 * applet parameter, a local cache or a servlet, and QDParser feeds that XML back through
 * startElement/endElement. Those callbacks build pendingStates, which applyState then pushes into
 * each found applet, handling FieldApplet last. To save, it asks every found applet for getState,
 * writes the results as XML and posts it to the same servlet. The status reply sets
 * responseResult/responseId, and saveState and deleteState read them after parsing. Update
 * messages start or re-arm a daemon auto-save thread, and a separate daemon thread is started with
 * the initial state id.
 */
package fenrevel;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;

public class SAE_SaveState extends SupportAppletElement implements DocHandler
{
    /**
     * subscribesTo compares against this whole value with ==, so a mask that only shares some of
     * its bits is not accepted.
     */
    int subscriptionMask = 67109888;
    /**
     * Default id for auto-saved states; the save_state.auto_save_state.ID parameter can replace
     * it. saveState does not add or update a combo entry for this id, and a config entry with this
     * id supplies the initial label and description.
     */
    String autoSaveStateId = "__AUTO_STATE__";
    /**
     * Both initial texts are overwritten by parseStateElements when the config lists an entry
     * whose id equals autoSaveStateId.
     */
    String initialStateLabel = "Initial State";
    String initialStateDescription = "This state was saved automatically as the last known state.";
    /**
     * Selecting this id moves the combo but applies nothing, and the constructor starts no
     * initial-state thread for it.
     */
    static final String NONE_STATE = "NONE";
    boolean debugEnabled = Statics.INSTRUMENT;
    boolean dumpState = false;
    /* state parsing variables */
    static final int MODE_NONE = 0;
    /**
     * parseMode tracks where the parser is: MODE_APPLET inside an applet element, MODE_SAE inside
     * an SAE element, and MODE_FIELD_APPLET from a FieldApplet tag until the next applet starts.
     */
    static final int MODE_SAE = 1;
    static final int MODE_FIELD_APPLET = 2;
    static final int MODE_UNUSED = 3;
	static final int MODE_APPLET = 4;
    int parseMode = MODE_NONE;
    /* SAE execution context */
    SupportApplet supportApplet = null;
    /**
     * Rebuilt by getApplets before each apply and save; maps each HoneycombLoader id in this
     * applet's group to the applet.
     */
    FastHashtable appletsById = new FastHashtable(23);
    /**
     * Keyed by state id. It holds raw servlet replies from loads, and also the request XML written
     * by saveState; a later load parses that save envelope, where the unknown save tag is skipped
     * and the HC_state inside is read.
     */
    FastHashtable stateCache = new FastHashtable(13);
    String pendingState = null;
    String servletUrl = null;
	String detailsUrl = null;
	String honeycombId = null;
	String userId = null;
	String selectedStateId = null;
	boolean autoSaveEnabled = false;
    boolean applyingState = false;
	/**
	 * While this is true, receivePOmessage starts no auto-save and applyState sends
	 * "initial_state" rather than "start_state" to FieldApplet.
	 */
	boolean applyingInitialState = false;
	boolean cacheEnabled = true;
	boolean popupNoticeEnabled = false;
	/**
	 * Replaced by save_state.auto_save_state.delay_ms; the constructor reads that value with
	 * Integer.valueOf, so non-numeric text throws out of the constructor.
	 */
	int autoSaveDelayMs = 1000;
	AutoSaveThread autoSaveThread = null;
	AppletStartWaiter initialStateThread = null;
    /* parsed state data */
    FastVector pendingStates = null; // FastVector of object[]
	Object[] pendingApplet = null; // object[]
    /**
     * For a FieldApplet, element 0 is a FastVector of [displayroot, last_selected, cellID...]; for
     * other applets there is one FastHashtable of values per SAE element.
     */
    FastVector pendingTracked = null; // FastVector of FastVector for FieldApplet or FastHashtable for SAEs
    /**
     * Maps a set attribute name to a String, then to a FastVector once the name repeats;
     * endElement turns each vector into a String[].
     */
    FastHashtable pendingSaeValues = null; // for collecting values in SAE state element
	String responseResult, responseId;
	/**
	 * Cleared at each HC_state start, so one state's js_state never carries into the next parsed
	 * state.
	 */
	String jsState;
    Color highlightColor;
    String comboLabel;

    /* saved SAE config structure */
    Rectangle controlBounds = null;
    Choice stateCombo = null;
    Button applyButton = null;
	Button detailsButton = null;
	Button manageButton = null;
    String encoding = null;
    String contentType = null;
    /**
     * Entry indexes match stateCombo item indexes; every add, remove and reinsert is done on both
     * at the same position so the two stay aligned.
     */
    FastVector stateEntries = new FastVector(15, 10); // each entry is [ stateId, group, label, description, access ]

    public SAE_SaveState(SupportApplet applet, MediaTracker tracker,
                         String config, int[] flags)
    {
        // Returning here leaves every control null, which is why setEnable and usesControl check
        // each control for null.
        if (applet == null || config == null) return;

        // Set important attributes
        controlId = getSAEid();
        supportApplet = applet;
        dumpState = "true".equalsIgnoreCase(applet.getParameter("save_state.dump_state"));

        String ct = applet.getParameter("save_state.content_type");
        if (ct != null) {
            contentType = ct;
        }

        // Get network parameters
        servletUrl = applet.getParameter("save_state.servletURL");
        honeycombId = applet.getParameter("save_state.HoneycombID");
        userId = applet.getParameter("HC.UserID");

        String cacheEnableString = applet.getParameter("save_state.cache.enable");
        // Any value other than true or false leaves caching at its default of enabled.
        if (cacheEnableString != null) {
            if (cacheEnableString.equalsIgnoreCase("false")) cacheEnabled = false;
            else if (cacheEnableString.equalsIgnoreCase("true")) cacheEnabled = true;
        }
        else cacheEnabled = true;
        // Notices stay off unless this parameter is exactly true, ignoring case; when off, errors
        // go only to the console.
        String popupNoticeEnableString = applet.getParameter("save_state.popup_notice.enable");
        if (popupNoticeEnableString != null) {
            if (popupNoticeEnableString.equalsIgnoreCase("false")) popupNoticeEnabled = false;
            else if (popupNoticeEnableString.equalsIgnoreCase("true")) popupNoticeEnabled = true;
        }
        String delayString = applet.getParameter("save_state.auto_save_state.delay_ms");
        if (delayString != null) {
            autoSaveDelayMs = Integer.valueOf(delayString);
        }
        autoSaveEnabled = "true".equalsIgnoreCase(applet.getParameter("save_state.auto_save_state"));

        String autoId = applet.getParameter("save_state.auto_save_state.ID");
        if (autoId != null) {
            autoSaveStateId = autoId;
        }

        String encodingString = applet.getParameter("save_state.encoding");
        if (encodingString != null)
            encoding = encodingString;
		// Parse the compact configuration string
        if (!parseConfig(applet, config, flags)) {
            System.err.println("ERROR: SupportApplet: can't parse '" + config + "'");
            return;
        }

        // Items come from getNames in stateEntries order, so a combo index can be used directly as
        // a stateEntries index.
        stateCombo = addComboControl(applet, getNames(), comboLabel,
                                     controlBounds, true);
        int stateIndex = stateCombo.getSelectedIndex();
		if (stateIndex != -1) {
            selectedStateId = ((String[]) stateEntries.elementAt(stateIndex))[0];
		}
		// apply initial state
		String extractedState = applet.getParameter("save_state.initialState");
        if (extractedState != null) {
			selectedStateId = extractedState;
        }
 
		initialStateThread = null;
		if (selectedStateId != null) {
			selectedStateId = selectedStateId.trim(); // in case someone put a space in the applet tag
            // Moves the combo first, so it shows the requested state even if applying it fails
            // later.
            selectState(selectedStateId); // so the combo states are right if state application fails -- visual feedback
			// An empty id or NONE_STATE still moves the combo, but no thread is started.
			if (selectedStateId.length() > 0 && !selectedStateId.equals(NONE_STATE)) {
				initialStateThread = new AppletStartWaiter(selectedStateId, this);
        	}
		}
		else {
            // take the initial state from the page's query string
			String qs = applet.getDocumentBase().getFile();
			if (qs.indexOf('?') > 0) {
				qs = qs.substring(qs.indexOf('?') + 1);
				int stateStart = qs.indexOf("initialState=");
				if (stateStart != -1) {
					selectedStateId = qs.substring(stateStart + "initialState=".length());
					int stateEnd = selectedStateId.indexOf('&');
					if (stateEnd > 0) {
                        selectedStateId = selectedStateId.substring(0, stateEnd);
                    }
                    initialStateThread = new AppletStartWaiter(selectedStateId, this);
				}
			}
		}
		if (initialStateThread != null) {
			// Daemon threads do not keep the JVM alive once the applet threads end.
			initialStateThread.setDaemon(true);
			initialStateThread.start();
		}
	}

    public static SupportAppletElement[] generateControls(SupportApplet applet,
                                                          Object flags,
                                                          MediaTracker tracker)
    {
        String config = applet.getParameter("save_state");
        // With no save_state parameter, the result is an empty array, so no element is created.
        SupportAppletElement[] sates = new SupportAppletElement[0];
        if (config != null) {
            sates = new SupportAppletElement[] {
                new SAE_SaveState(applet, tracker, config, (int[]) flags) };
        }
        return sates;
    }

    @Override
    public boolean subscribesTo(int notifyTypeMask) {
        return notifyTypeMask == subscriptionMask;
    }

    @Override
    public int getSubscriptions() {
        return subscriptionMask;
    }

    @Override
    public boolean receivePOmessage(HoneycombAppletMessage notifyMessage)
        throws Exception
    {
        if (notifyMessage instanceof HCUpdateMessage) {
            // The apply-state flag is only logged; it does not change what happens next.
            int result = ((HCUpdateMessage) notifyMessage).getApplyStateFlag();
            if (Statics.INSTRUMENT_LEVEL2) {
                System.out.println("getApplyStateFlag returned " + result);
            }
        }
        if (Statics.INSTRUMENT_LEVEL2) {
            System.out.println("applying = " + applyingState + " applyingInitialState = " +
                    applyingInitialState);
        }
        // If no auto-save thread exists or the last one has finished, a new daemon thread is
        // started; otherwise the running thread is asked to restart its delay. Messages that
        // arrive during initial-state application are ignored for auto-save.
        if (autoSaveEnabled && !applyingInitialState) {
            if (autoSaveThread == null || autoSaveThread.finished == true) {
            	if (debugEnabled) System.out.println("starting new AutoSaveStateThread");
                autoSaveThread = new AutoSaveThread(this);
                autoSaveThread.setDaemon(true);
                autoSaveThread.start();
            }
            else {
                autoSaveThread.restartDelay();
            }
        }
        return true;
    }

    /* Stop the background state threads */
    public void destroy() {
        // Only sets flags on the two threads; it neither interrupts nor joins them.
        if (autoSaveThread != null)
            autoSaveThread.running = false;
		if (initialStateThread != null)
			initialStateThread.cancelled = true;
    }

    @Override
    public void setEnable(boolean b) {
        if (stateCombo != null) stateCombo.setEnabled(b);
        if (applyButton != null) applyButton.setEnabled(b);
        if (detailsButton != null) detailsButton.setEnabled(b);
        if (manageButton != null) manageButton.setEnabled(b);
    }

    @Override
    public boolean usesControl(Object obj) {
        boolean ret;
        ret = obj != null &&
            (obj == stateCombo || obj == applyButton || obj == detailsButton || obj == manageButton);
        return ret;
    }

    @Override
    public FastVector getNames() {
        // Each name is the label, plus " (group)" when the group is non-empty; label "Demo" with
        // group "Team" gives "Demo (Team)".
        FastVector fv = new FastVector(stateEntries.size(), 10);
        for (int i = 0; i < stateEntries.size(); i++) {
            String stateName = ((String[]) stateEntries.elementAt(i))[2];
            String groupName = ((String[]) stateEntries.elementAt(i))[1];
            if (!groupName.equals("")) stateName += " (" + groupName + ")";
            fv.addElement(stateName);
        }
        return fv;
    }

    @Override
    public Component getPrimaryControl() {
        return stateCombo;
    }

    @Override
    public void action(SupportApplet applet, Object control, Object cmd) {
        if (control == stateCombo) {
            // A combo change applies the state at once only when there is no apply button;
            // otherwise the button triggers it.
            if (applyButton == null ) applyState();
        }
        else if (control == applyButton) {
            applyState();
        }
		else if (control == detailsButton) {
			AppletContext context = applet.getAppletContext();
			URL destination = null;
			try {
				// detailsUrl may be relative; it is resolved against the page's document base and
				// opened in the window named HC_STATE_DETAILS.
				destination = new URL(applet.getDocumentBase(), detailsUrl);
			} catch(MalformedURLException e) {
				System.err.println("ERROR: save_state.detailsURL is malformed: "
					+ detailsUrl);
			}
			if (destination != null)
				context.showDocument(destination, "HC_STATE_DETAILS");
		}
		else if (control == manageButton) {
			String[] stateEntry = null;
            boolean limitedAccess = false;
            
            // An index of -1 leaves stateEntry null, and the dialog then gets no entry. An access
            // value of "t" marks the entry as limited access.
            int index = stateCombo.getSelectedIndex(); // sometimes the stateCombo item has been removed
            if (index != -1) {
                stateEntry = (String[]) stateEntries.elementAt(index);
                limitedAccess = "t".equalsIgnoreCase(stateEntry[4]);
            }

			String dialogUrl = supportApplet.getParameter("save_state.dialog");
			String helpUrl = supportApplet.getParameter("save_state.helpURL");
			String title = supportApplet.getParameter("save_state.title");
			if (title == null) title = "Manage State";
			try {
                // Tells the dialog whether the chosen entry is the state last selected in this
                // element.
                boolean isSelectedState = stateEntry != null && stateEntry[0].equals(selectedStateId);
				Frame frame = new Frame(); // this'll get popped up by the Dialog
				Dialog dialog = new SaveStateDialog(frame, title,
                    true, stateEntry, limitedAccess, isSelectedState, index, supportApplet, dialogUrl, helpUrl, this);
				// Controls are disabled before the dialog opens.
				setEnable(false); // disable buttons and combos
				// Places the dialog at the manage button, raised by half the dialog height and
				// kept on screen. A button at y=100 with a 400-pixel dialog gives y=-100, which is
				// clamped to 0.
				java.awt.Point appletLocation = manageButton.getLocationOnScreen();
				int dialogYoffset = dialog.getSize().height / 2;
				appletLocation.y -= dialogYoffset;
                if (appletLocation.x < 0) appletLocation.x = 0;
                if (appletLocation.y < 0) appletLocation.y = 0;
				dialog.setLocation(appletLocation.x, appletLocation.y);
				dialog.show();
			} catch(Exception e) {
				System.err.println("ERROR: opening state dialog: " + e);
                e.printStackTrace();
			}
		}
    }

    ////////////////////////////////////////////////////////////////////

    private boolean parseConfig(SupportApplet applet,
                                String config, int[] flags)
    {
        // The config has seven '|' fields: label, combo bounds, apply button, details button,
        // manage button, combo label and state elements. A blank button field creates no button,
        // and any other field count fails the whole config.
        if (config == null) return false;
        String[] parts = parseTokens(config, "|");
        if (parts.length != 7) return false;
        if (parts[0].length() > 0) parseLabel(parts[0]);
        Rectangle[] bounds = parseRectangles(parts[1]);
        if (bounds.length == 0) return false;
        controlBounds = bounds[0];
        if (parts[2].trim().length() > 0)
            applyButton = createButton(parts[2], applet);
        if (parts[3].trim().length() > 0) {
			detailsUrl = applet.getParameter("save_state.detailsURL");
			if (detailsUrl == null) {
				System.err.println("ERROR: missing save_state.detailsURL parameter");
				return false;
			}
            detailsButton = createButton(parts[3], applet);
        }
        if (parts[4].trim().length() > 0) {
			String url = applet.getParameter("save_state.dialog");
			if (url == null) {
				System.err.println("ERROR: missing save_state.dialog parameter");
				return false;
			}
            manageButton = createButton(parts[4], applet);
        }
        comboLabel = parts[5];
        if (!parseStateElements(parts[6], applet)) return false;
        return true;
    }

    private Button createButton(String config, Applet applet)
    {
        Button ret = null;
        try {
            // A button field is "text^bounds"; only the first rectangle is used. Any exception,
            // such as a missing '^' part, returns null, so that button is simply absent.
            String[] parts = parseTokens(config, "^");
            Rectangle[] bounds = parseRectangles(parts[1]);
            ret = addButtonControl(applet, parts[0], bounds[0]);
        } catch(Exception e) {
            System.err.println("ERROR: can't make button in saveState SAE: '" +
                               config + "', " + e);
            if (ret != null) applet.remove(ret);
            ret = null;
        }
        return ret;
    }

    private boolean parseStateElements(String config, Applet applet)
    {
        // Entries are split on ';' and fields on ','. For example, "s1,Team, Demo ,About,t" gives
        // {"s1","Team","Demo","About","t"}; the description and access fields stay null when
        // absent.
        FastStringTokenizer st = new FastStringTokenizer(config, ";");
        while (st.hasMoreTokens()) {
            String input = st.nextToken();
            try {
                String[] parts = parseTokens(input, ",");
                // An entry with fewer than three fields is logged and skipped without stopping the
                // others, so this method always returns true.
                if (parts.length < 3) throw new Exception("too few tokens");
                String[] entry = new String[5];
                entry[0] = parts[0].trim(); // name (servlet) or index (html)
                entry[1] = parts[1].trim(); // group
                entry[2] = parts[2]; // label
                
                // A label made only of spaces is kept untrimmed, so its combo item is not empty.
                if (entry[2].trim().length() > 0)
                	entry[2] = entry[2].trim();
                	
                if (parts.length > 3) {
                    entry[3] = parts[3].trim(); // descr	
                }
                if (entry[0].equals(autoSaveStateId)) {
                    initialStateLabel = entry[2];
                    if (entry[3] != null)
                        initialStateDescription = entry[3];
                }
                if (parts.length > 4) {
                    entry[4] = parts[4].trim(); // access
                }
                stateEntries.addElement(entry);
            } catch (Exception e) {
                System.err.println("ERROR: in SAE_SaveState: state element: '"
                                   + input + "' " + e);
            }
        }

        return true;
    }

    ///////////////////////////////////////////////////////////////////////

    public void getApplets() throws Exception {
        // Enumerates every applet on the page and keeps HoneycombLoaders whose group equals this
        // applet's group and whose ID is non-null; a later applet with the same ID replaces an
        // earlier one.
        appletsById.clear();
        AppletContext context = supportApplet.getAppletContext();
        Enumeration applets = context.getApplets();
        Applet applet = null;
        int waits = 0;
        while (applets.hasMoreElements()) {
            // While waits is non-zero, the same applet is retried instead of advancing. A null
            // group is polled every 100 ms, and after 11 tries a warning is logged and waits is
            // reset so the loop moves on.
            if (waits == 0) applet = (Applet) applets.nextElement();
            if (applet instanceof HoneycombLoader) {
                	String groupName = ((HoneycombLoader) applet).getGroup();
                	if (groupName == null) {
 						if (++waits > 10) {
 							waits = 0;
 							System.err.println("WARNING: no applet group for " + ((HoneycombLoader) applet).getName());
 						}
 						try {
 							Thread.currentThread();
							Thread.sleep(100);
						}
						catch(InterruptedException e) {}
                	} else {
                    if (groupName.equals(supportApplet.applet_group)) {
                        String id = ((HoneycombLoader) applet).getID();
                        if (id != null) {
                            appletsById.put(id, applet);
                        } else {
                            System.err.println("WARNING: no applet ID for " +
                                               ((HoneycombLoader) applet).getName());
                        }
                    }
                    waits = 0;
	                }
            }
        }
    }
    
    public void applyState() {
        int stateIndex = stateCombo.getSelectedIndex();
        if (stateIndex == -1) return;
        String[] entry = (String[]) stateEntries.elementAt(stateIndex);
        // applyingState is true only for the length of the call that applies the combo's selected
        // entry.
        applyingState = true;
        applyState(entry[0]);
        applyingState = false;
    }

	private String unescapeState(String s) {
		// Reverses the three escapes written by escapeState, so "%3Cset a=%22x%22/%3E" becomes
		// <set a="x"/>. Newlines that escapeState turned into spaces are not restored.
		String result = s;
		result = Statics.findReplace(s, "%3C", "<");
		result = Statics.findReplace(result, "%3E", ">");
		result = Statics.findReplace(result, "%22", "\"");
		return result;
	}

	private String escapeState(String s) {
		String result = s;
		result = Statics.findReplace(s, "<", "%3C");
		result = Statics.findReplace(result, ">", "%3E");
		result = Statics.findReplace(result, "\"", "%22");
		result = Statics.findReplace(result, "\n", " ");
		return result;
	}

	private void selectState (String stateId) {
		// With nothing selected this returns without searching. Otherwise, when the current entry
		// has a different id, every matching entry is selected in turn, so the last match wins.
		int stateIndex = stateCombo.getSelectedIndex();
        if (stateIndex == -1) return;
        int i;
        String[] entry = (String[]) stateEntries.elementAt(stateIndex);
        if (!entry[0].equals(stateId)) {
        	for (i = 0; i < stateEntries.size(); i++) {
	        	entry = (String[]) stateEntries.elementAt(i);
	        	if (entry[0].equals(stateId)) stateCombo.select(i);
	        }
        }
	}

	public void applyState(String stateId) {
		selectState(stateId);
        // NONE_STATE still updates the combo but applies nothing.
        if (stateId.equals(NONE_STATE)) {

            return;
        }
		try {
			// A failed lookup is ignored, so appletsById may be partly filled and missing applets
			// are reported later as errors.
			getApplets();
		} catch(Exception e) {}
        // A state embedded in the page takes priority: for id "s1" the parameter is
        // save_state.state.s1. Only when it is absent is the cache or servlet used.
        String qs = supportApplet.getParameter("save_state.state." + stateId);
		if (qs != null) { // states from param
			try {
				String tmp = unescapeState(qs);
                // Parsing fills pendingStates through startElement and endElement; nothing is
                // applied until parsing ends.
                QDParser.parse(this, new StringReader(tmp));
			} catch(Exception e) {
				System.err.println("ERROR: loading state - " + e);
                e.printStackTrace();
                if (popupNoticeEnabled)
				    showNotice("Unable to parse state from save_state.state." + stateId +
					    " parameter.\n" + e);
				return;
			}
		} else { // need to get state from server
			if (servletUrl == null) {
				System.err.println("ERROR: missing stateServlet.URL");
				return;
			}
			String request = "<load>\n<HC_state id=\"" + URL_IO.xmlEncode(stateId) + "\"/>\n</load>";
			PrintWriter out = null;
            BufferedReader in = null;
            StringBuffer responseLines = null;

			try {
				// A cached reply skips the network. When caching is disabled, every load posts a
				// new request.
				String response = (String) stateCache.get(stateId);
				if (response == null) {
					URL_IO qdPost = new URL_IO(servletUrl, supportApplet);
                    if (contentType != null) {
                        qdPost.setContentType(contentType);
                    }
					out = qdPost.getWriter(encoding);
					out.print(request);
					out.flush();
					out.close();

					in = qdPost.getReader(encoding);
					responseLines = new StringBuffer();
					String in_str;
					// readLine drops line ends, so lines are joined with no separator; this relies
					// on the reply XML not needing its line breaks.
					while ((in_str = in.readLine()) != null) {
						responseLines.append(in_str);
					}
					in.close();

					response = responseLines.toString();
					if (cacheEnabled) {
						stateCache.put(stateId, response);
					}
				}
				QDParser.parse(this, new StringReader(response));
			} catch(Exception e) {
				if (out != null) out.close();
				try {
					if (in != null) in.close();
				} catch(Exception e2) {
				}
				// After a failed load, FieldApplet is told to continue.
				notifyContinue();
				System.err.println("ERROR: loading state - " + e);
				e.printStackTrace();
				if (popupNoticeEnabled)
				    showNotice("Unable to load state from server.\n" + e);
				return;
			}
		}

		// No HC_state tag, or one with no applet or blank entries, leaves this empty. The warning
		// path also tells FieldApplet to continue.
		if (pendingStates == null || pendingStates.size() == 0) {
			notifyContinue();
			System.out.println("WARNING: no state data returned");
			pendingStates = null;
			if (popupNoticeEnabled)
				showNotice("No state data received.");
			return;
		}
		int i;

		HoneycombLoader hforigin = (HoneycombLoader) appletsById.get("FieldApplet");

		//test if initial or regular state and send applet notice to revert to anticipate receiving new data
		if (hforigin != null) {
			// FieldApplet is told which kind of state is coming before any applet receives data.
			if (applyingInitialState) hforigin.setState(new Object[]{"initial_state"});
			else hforigin.setState(new Object[]{"start_state"});
		}
        String[] states;
        Object[] appletData, SAEentries;
        int fieldAppletIndex = -1;
        FastVector appletErrs = new FastVector(10, 10);
        for (i = 0; i < pendingStates.size(); i++) {
            appletData = (Object[]) pendingStates.elementAt(i);
            states = null;
            // Entries from blank tags have a null id and are skipped.
            if (appletData[0] == null) continue;

            else if ("FieldApplet".equals(appletData[0])) {
                fieldAppletIndex = i;
            } else {
                HoneycombLoader hcobject = (HoneycombLoader) appletsById.get((String) appletData[0]);
                SAEentries = (Object[]) appletData[1];

                // Each applet gets its array of SAE value tables. A non-null text in its result
                // for an element is an error. When the applet is absent or the result is null or
                // "Not Found", the error names the element's param value.
                if (hcobject != null) states = hcobject.setState(SAEentries);
                for (int j = 0; j < SAEentries.length; j++) {
                    if (states != null && states[j] != "Not Found") {
                        if (states[j] != null) appletErrs.addElement(states[j]);
                    }
                    else appletErrs.addElement("Couldn't find control for " + ((FastHashtable) SAEentries[j]).get("param"));
                }
            }
        }
        HoneycombLoader hcobject = (HoneycombLoader) appletsById.get("FieldApplet");
        String[] ret;
        // FieldApplet state is applied after the other applets
        if (fieldAppletIndex != -1) {

            if (hcobject != null) {
                if (jsState != null) {
                    ret = hcobject.setJSState(jsState);
                    if (ret == null) {
                        appletErrs.addElement("Couldn't apply js_state");
                    }
                    else {
                        if (ret[0] != null)
                            appletErrs.addElement(ret[0]);
                    }
                }
                ret = hcobject.setState((Object[]) ((Object[]) pendingStates.elementAt(fieldAppletIndex))[1]);
                if (ret == null) {
                    appletErrs.addElement("Couldn't apply state to FieldApplet");
                }
                else {
                    if (ret[0] != null)
                        appletErrs.addElement(ret[0]);
                    if (ret[1] != null)
                        appletErrs.addElement(ret[1]);
                }
            }
            else
               appletErrs.addElement("FieldApplet");
        }

        // Every collected error is listed on its own indented line, shown in a notice when notices
        // are on and printed otherwise.
        if (appletErrs.size() > 0) {
	        StringBuffer errstr = new StringBuffer();
	        errstr.append("Errors applying state data:\n");
    	    for (int iE = 0; iE < appletErrs.size(); iE++) {
        	    errstr.append("    ");
            	errstr.append(appletErrs.elementAt(iE));
            
            	errstr.append("\n");
        	}
		if (popupNoticeEnabled) showNotice(errstr.toString());
		else System.err.println(errstr.toString());
		}
		// Cleared so the parsed data is used only once.
		pendingStates = null;
    }

	private void notifyContinue() {
		// tell the FieldApplet to continue
		HoneycombLoader hforigin = (HoneycombLoader) this.appletsById.get("FieldApplet");
		// The same setState call carries control words: "continue" here, and "initial_state" or
		// "start_state" in applyState.
		Object[] param = {"continue"};
		if (hforigin != null)
			hforigin.setState(param);
	}

    private void showNotice(String message) {
        try {
    			Frame frame = new Frame(); // this'll get popped up by the Dialog
    			Dialog dialog = new NoticeDialog(frame, "Warning",
    			    true, message, this);
    			// Controls are disabled before the notice dialog opens.
    			setEnable(false); // disable buttons and combos
    			dialog.show();
        } catch(Exception e) {
            System.err.println("ERROR: opening notice dialog: " + e);
        }
    }

    public boolean deleteState(String stateId, int index) {
        StringBuffer requestBuf = new StringBuffer();
        // The index is checked before any request is sent; an index outside stateEntries returns
        // false without contacting the server.
        if (index < 0 || index >= stateEntries.size()) return false;

        requestBuf.append("<delete>\n");
        requestBuf.append("<HC_state id=\"" + URL_IO.xmlEncode(stateId) + "\"/>\n");
        requestBuf.append("</delete>\n");
        try {
            URL_IO qdPost = new URL_IO(servletUrl, supportApplet);
            if (contentType != null) {
                qdPost.setContentType(contentType);
            }
            PrintWriter out = qdPost.getWriter(encoding);
            out.print(requestBuf.toString());
            out.flush();
            out.close();

            BufferedReader in = qdPost.getReader(encoding);

            QDParser.parse(this, in);
            in.close();
            // A FAIL status becomes an exception whose text is the server's error value.
            if ("FAIL".equals(responseResult)) {
                throw new Exception("Server error: " + responseId);
            }
        } catch(Exception e) {
            System.err.println("ERROR: deleting state - " + e);
            if (popupNoticeEnabled)
                showNotice("Unable to delete state.\n" + e);
            else setEnable(true);
            return false;
        }

        // The entry is removed from the list and the combo at the same index only after the server
        // confirms, so the two stay aligned.
        stateEntries.removeElementAt(index);
        stateCombo.remove(index);

        return true;
    }

    public boolean saveState(String stateId, String displayName,
    	String description, String registered, String email, int stateIndex, String setInitialStr)
    {
		try {
			// Refreshes the applet list so that the state covers the applets present at save time.
			this.getApplets();
		} catch(Exception e) {}
        StringBuffer requestBuf = new StringBuffer();
        HoneycombLoader hcobject = null;
		Enumeration appletIds = this.appletsById.keys();
		Object[] appletState = null;

        requestBuf.append("<save>\n");
        requestBuf.append("<HC_state");
		if (stateId != null)
			requestBuf.append(" id=\"" + URL_IO.xmlEncode(stateId) + "\"");
		requestBuf.append(" name=\"" + URL_IO.xmlEncode(displayName) + "\"");
		requestBuf.append(" desc=\"" + URL_IO.xmlEncode(description) + "\"");
		requestBuf.append(" shared=\"" + URL_IO.xmlEncode(registered) + "\"");
        requestBuf.append(" set_initial=\"" + URL_IO.xmlEncode(setInitialStr) + "\"");
		if (email != null)
			requestBuf.append(" mailto=\"" + URL_IO.xmlEncode(email) + "\"");
		if (this.honeycombId != null)
			requestBuf.append(" HC_ID=\"" + URL_IO.xmlEncode(this.honeycombId) + "\"");
		if (this.userId != null)
			requestBuf.append(" User_ID=\"" + URL_IO.xmlEncode(this.userId) + "\"");
        requestBuf.append(">\n");
		FastHashtable saeData;
		String appletId;
        while (appletIds.hasMoreElements()) {
            try {
				appletId = (String) appletIds.nextElement();
				hcobject = (HoneycombLoader) this.appletsById.get(appletId);
				appletState = hcobject.getState();
				// An applet that returns null state is left out of the saved XML.
				if (appletState == null) continue;
                requestBuf.append("  <applet id=\"" + URL_IO.xmlEncode(appletId) + "\">\n");
                if (appletId.equals("FieldApplet")) {
                	// FieldApplet state uses its own element layout; every other applet's state is
                	// one SAE block per non-null value table.
                	appendFieldAppletXml(requestBuf, appletState);
            	} else {
            		for (int i = 0; i < appletState.length; i++) {
            			saeData = (FastHashtable) appletState[i];
            			if (saeData != null) {
            				appendSaeXml(requestBuf, saeData);
            			}
            		}
            	}
				requestBuf.append("  </applet>\n");
            } catch (Exception e) {
            	System.err.println("ERROR: problem getting state for applet " + hcobject.getName());
            }
        }
        requestBuf.append("</HC_state>\n");
        requestBuf.append("</save>\n");
        if (dumpState) {
            System.out.println("XML state:");
            System.out.println(requestBuf.toString());
        }
        // The request XML is cached under the id before the post, so a later load can parse it
        // from the cache without contacting the server.
        if (stateId != null && cacheEnabled) {
            stateCache.put(stateId, requestBuf.toString());
        }

        try {
            URL_IO qdPost = new URL_IO(servletUrl, supportApplet);
            if (contentType != null) {
                qdPost.setContentType(contentType);
            }
            PrintWriter out = qdPost.getWriter(encoding);
            out.print(requestBuf.toString());
            out.flush();
            out.close();

            BufferedReader in = qdPost.getReader(encoding);

            QDParser.parse(this, in);
            in.close();
            if ("FAIL".equals(responseResult)) {
                throw new Exception("Server error: " + responseId);
            }
            // On OK, the status id replaces stateId, so a new state gets its combo entry under the
            // id the server assigned.
            stateId = responseId; // this is how we learn the new ID
        } catch(Exception e) {
            System.err.println("ERROR: saving state - " + e);
            e.printStackTrace();
            if (popupNoticeEnabled)
                showNotice("Unable to save state.\n" + e);
            else setEnable(true);
            return false;
        }

		// The auto-save id never appears in the combo.
		if (!stateId.equals(this.autoSaveStateId))
	        updateStateEntry(stateId, displayName, description, registered, stateIndex);
        return true;
    }

    private void updateStateEntry(String initStateId, String label, String descr, String allowAccess, int stateIndex) {
        // Index -1 appends a new entry with an empty group and selects it. Any other in-range
        // index replaces the label, description and access, reinserts the combo item at the same
        // place and selects it; an out-of-range index does nothing.
        if (stateIndex == -1) {
            // group field not used yet
			String[] stateEntryData = {initStateId, "", label, descr, allowAccess};
			stateEntries.addElement(stateEntryData);
			stateCombo.add(label);
			stateCombo.select(stateCombo.getItemCount() - 1);
        } else {
        	if (stateIndex >= stateEntries.size()) return;
        	String[] stateEntryData = (String[]) stateEntries.elementAt(stateIndex);
			stateEntryData[2] = label;
			stateEntryData[3] = descr;
			stateEntryData[4] = allowAccess;
			stateEntries.setElementAt(stateEntryData, stateIndex);
			stateCombo.remove(stateIndex);
			// The reinserted item is the bare label, without the " (group)" suffix that getNames
			// adds.
			stateCombo.insert(label, stateIndex);
			stateCombo.select(stateIndex);
        }
    }

    /**
     * Reads appletState[0] as displayroot, [1] as the tracked cell ids, [4] as last_selected and
     * [5] as the js_state JSON, so the array must have at least six slots.
     */
    private void appendFieldAppletXml(StringBuffer requestBuf, Object[] appletState) {
    	requestBuf.append("    <FieldApplet ");
    	requestBuf.append("displayroot=\"" + URL_IO.xmlEncode((String) appletState[0]) + "\" ");
    	if (appletState[4] != null)
            requestBuf.append("last_selected=\"" + URL_IO.xmlEncode((String) appletState[4]) + "\" ");
        requestBuf.append(">\n");
    	if (appletState[1] != null) {
            String[] tracked = (String[]) appletState[1];
            for (int t = 0; t < tracked.length; t++) {
                    requestBuf.append("      <tracked cellID=\"" + URL_IO.xmlEncode(tracked[t]) + "\"/>\n");
            }
        }
    	requestBuf.append("    </FieldApplet>\n");
        // js_state is written after the FieldApplet element closes but still inside the applet
        // element; startElement reads it from there.
        if (appletState[5] != null) {
            requestBuf.append(" <js_state json=\"" + URL_IO.xmlEncode((String) appletState[5]) + "\"/>\n");
        }
    }

    /**
     * Each String value becomes one set tag, and a String[] becomes one set tag per element, with
     * null written as "". Values of other types are not written.
     */
    private void appendSaeXml(StringBuffer requestBuf, FastHashtable saeData) {
    	requestBuf.append("    <SAE>\n");
    	Object value;
    	String key;
    	String[] multiVal;
    	Enumeration valueKeys = saeData.keys();
    	while (valueKeys.hasMoreElements()) {
    		key = (String) valueKeys.nextElement();
    		value = saeData.get(key);
    		if (value instanceof String) {
				requestBuf.append("      <set " + URL_IO.xmlEncode(key) +
                    "=\"" + URL_IO.xmlEncode((String) value) + "\"/>\n");
			} else if (value instanceof String[]) {
				multiVal = (String []) value;
				// On reload, repeated keys are gathered back into a String[]. A one-element array,
				// however, comes back as a plain String.
				for (int v = 0; v < multiVal.length; v++) {
				    String v2 = multiVal[v];
                    if (v2 == null) v2 = "";
					requestBuf.append("      <set " + URL_IO.xmlEncode(key) +
                                      "=\"" + URL_IO.xmlEncode(v2) + "\"/>\n");
				}
			}
		}
		requestBuf.append("    </SAE>\n");
    }

    ///////////////////////////////////////////////////////////////////////

    public void startElement(String tag, FastHashtable attrs) {
        // Driven by QDParser; each branch builds state in the pending fields, and endElement
        // closes it. Tags outside HC_state, except status and js_state, are ignored because
        // pendingStates is still null.
        if (tag.equals("HC_state")) {
            pendingStates = new FastVector(10, 10);
            jsState = null;
        } else if (tag.equals("blank")) {
            if (pendingStates != null) pendingStates.addElement(new Object[2]);
        } else if (tag.equals("applet")) {
            if (pendingStates != null) {
				parseMode = MODE_APPLET;
            	pendingApplet = new Object[2];
            	pendingApplet[0] = attrs.get("id");
                pendingTracked = new FastVector(10, 10);
            }
        } else if (tag.equals("SAE")) {
			if (pendingApplet != null) {
                parseMode = MODE_SAE;
				pendingSaeValues = new FastHashtable(7);
            }
        } else if (tag.equals("set")) {
			// Repeated names accumulate, so <set color="red"/><set color="blue"/> maps color to a
			// FastVector [red, blue], which becomes String[] {"red","blue"} when the SAE element
			// closes.
			if (parseMode == MODE_SAE) {
				// could be multiples of the same tag, so do this
				Object values;
				Enumeration e = attrs.keys();
				while (e.hasMoreElements()) {
					String valueKey = (String) e.nextElement();
					values = pendingSaeValues.get(valueKey);
					if (values == null) {
						pendingSaeValues.put(valueKey, attrs.get(valueKey));
					} else if (values instanceof FastVector) {
						((FastVector)values).addElement(attrs.get(valueKey));
					} else {
						FastVector ffTempV = new FastVector(10, 10);
						ffTempV.addElement(values);
						ffTempV.addElement(attrs.get(valueKey));
						pendingSaeValues.put(valueKey, ffTempV);
					}
				}
            }
        } else if (tag.equals("FieldApplet")) {
            if (pendingApplet != null) {
                parseMode = MODE_FIELD_APPLET;
				startFieldApplet(attrs);
            }

        } else if (tag.equals("tracked")) {
            // Cell ids are appended to the FieldApplet vector started by startFieldApplet, after
            // displayroot and last_selected.
            if (parseMode == MODE_FIELD_APPLET) {
                ((FastVector)pendingTracked.lastElement()).addElement(attrs.get("cellID"));
            }
        } else if (tag.equals("status")) {
            // Only OK yields the new id; any other result stores the error text in responseId for
            // the caller's exception message.
            responseResult = (String) attrs.get("result");
            if ("OK".equals(responseResult)) {
                responseId = (String) attrs.get("id");
            } else {
                responseId = (String) attrs.get("error");
            }
        } else if (tag.equals("js_state")) {
            jsState = (String) attrs.get("json");
        }
    }

    private void startFieldApplet(FastHashtable attrs) {
		// Builds [displayroot, last_selected, ...]; a missing last_selected is stored as "-1", so
		// the tracked ids always start at index 2.
		FastVector appletData = new FastVector(10,10);
        appletData.addElement(attrs.get("displayroot"));
        Object lastSelected = attrs.get("last_selected");
        if (lastSelected != null) {
            appletData.addElement(String.valueOf(lastSelected));
        }
		else appletData.addElement(String.valueOf(-1));
		pendingTracked.addElement(appletData);
    }
    
    public void endElement(String tag) {
		Object[] data = null;
		if (tag.equals("applet")) {
			// FieldApplet data is reshaped into {displayroot, tracked String[], last_selected};
			// for example, ["root","5","c1","c2"] gives {"root", {"c1","c2"}, "5"}.
			if (parseMode == MODE_FIELD_APPLET) {
                data = new Object[3];
				FastVector fieldAppletData = (FastVector) pendingTracked.elementAt(0);
				data[0] = (String) fieldAppletData.elementAt(0);
				data[2] = (String) fieldAppletData.elementAt(1);
				String[] tracked = new String[fieldAppletData.size() - 2];
				for (int t = 0; t < tracked.length; t++) {
					tracked[t] = (String) fieldAppletData.elementAt(t + 2);
				}
                data[1] = tracked;
            } else {
            	// plain element data
            	data = new Object[pendingTracked.size()];
            	for (int d = 0; d < data.length; d++) {
            		data[d] = pendingTracked.elementAt(d);
            	}
            }
			pendingApplet[1] = data;
        	this.pendingStates.addElement(pendingApplet);
    		pendingApplet = null;
		} else if (tag.equals("SAE")) {
			if (parseMode == MODE_SAE) {
				// Vectors of repeated values become String[]; single values stay String.
				// Afterwards parsing returns to MODE_APPLET for the next SAE.
				if (pendingSaeValues != null) {
					Enumeration e = pendingSaeValues.keys();
					String key;
					Object values;
					while (e.hasMoreElements()) {
						key = (String) e.nextElement();
						values = pendingSaeValues.get(key);
						if (values instanceof FastVector) {
							String[] vb = new String[((FastVector)values).size()];
							((FastVector)values).copyInto(vb);
							pendingSaeValues.put(key, vb);
						}
					}
				}
				this.pendingTracked.addElement(pendingSaeValues);
                parseMode = MODE_APPLET;
            }
    	}
    }
    
    public void startDocument() { if (debugEnabled) System.out.println("  start document"); }
	/**
	 * Text between tags is ignored; every state value is carried in attributes.
	 */
	public void text(String str) {}
    public void endDocument() { if (debugEnabled) System.out.println("  end document"); }
}
