package fenrevel;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import cellapi.data.CellDataException;
import cellapi.data.CellIdList;
import cellapi.data.CellMetaData;
import events.HCComponent;
import events.LinkedControlEvent;
import welvetro.BasicWelveTro;
import sybedex.MouseOverLayout;

import netscape.javascript.JSObject;

import postoffice.BlackboardMessage;
import postoffice.CategoryFilterMessage;
import postoffice.ChangeCategoryMessage;
import postoffice.FieldInitializedMessage;
import postoffice.FilterMessage;
import postoffice.HCStateMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.MenuActionMessage;
import postoffice.MessageEvent;
import postoffice.MouseOverStateMessage;
import postoffice.NotifyMessage;
import postoffice.PopupNoteMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;
import postoffice.TrackingMessage;
import app.spec.FilterDef;
import app.spec.FilterGroup;
import app.spec.NodeColorRange;
import app.events.SubscriptionManager;

/**
 *  Applet that displays the treemap and handles its parameters, post office
 *  messages and script calls.
 */
public class FieldApplet extends Applet implements HCDataInterface, HoneycombApplet {
	/**
	 * Can also be switched on by the tm.debug.field parameter in initTreeMap.
	 */
	public boolean DEBUG = Statics.INSTRUMENT_LEVEL2;

	/**
	 * Cleared when resizeApplet is called before init completes; the end of initTreeMap then
	 * resizes to appletDim.
	 */
	private boolean initDimOk = true;
	/**
	 * Set when applet.width and applet.height override the measured size.
	 */
	private boolean dimFromParams = false;


	/**
	 * Subscriber id passed to PostOffice.subscribe in start(); -80<<20 evaluates to -83886080.
	 */
	private final static int subscriptionId = -80<<20;



	/**
	 * Holds parsed parameters and run-time state, plus color, menu action and dynamic function
	 * instances cached under their names.
	 */
	FastHashtable settings = new FastHashtable();
	/**
	 * Free key/value store filled by BlackboardMessage. A "CELL_IMAGE" entry makes
	 * imageStripUpdated redraw.
	 */
	FastHashtable blackboard = new FastHashtable();

	/**
	 * Images keyed by their URL text; flushed on stop and cleared on destroy.
	 */
	FastHashtable imageCache = new FastHashtable();

	TreeMapData treeMap;
	HoneycombCanvas treeMapPanel = null;
	Dimension appletDim = null;
	boolean dynamicCellText = false;
	String fontStyle = null;
	String fontColor = null;
	String textMode = null;

	/**
	 * Set by any change that needs the computed attributes redone, and cleared by
	 * notifyComputationalChange.
	 */
	private boolean computedAttributesDirty = false;
	/**
	 * Set by setState's start and initial commands. Messages still change settings but nothing is
	 * redrawn until it is cleared.
	 */
	private boolean suppressUpdates = false;
	/**
	 * While false, resizeApplet stores sizes instead of applying them and imageStripUpdated
	 * doesn't redraw.
	 */
	private boolean running = false;
	public DataLoader loader = null;

	private MediaTracker mediaTracker = null;
	private boolean isMac;

	private int[] hcVersion;

	private static final int defaultLevel = 1;
	/**
	 * Post office group. The literal is used when applet.group is absent or its JSObject
	 * expression yields null.
	 */
	private String group = "$#*!";
	private String appletId = "FieldApplet";
	/**
	 * Entries take the form appletID.SAEname. null means every filter change redraws.
	 */
	private String[] redrawFilterNames = null;
	/**
	 * Each element is a String[2] holding id and text.
	 */
	private FastVector statusMessages = new FastVector(10, 10);
	/**
	 * Makes the next full setState post apply flag 1 instead of 2.
	 */
	private boolean initialState = false;
	private boolean highlightLastSelected = false;

	// control spec handling, created on first use
	ControlSpecHandler controlSpecs = null;

	// String holder to hold the MouseOverCellId
	private String mouseOverCellId = null;

	private static final String linkedControlCommand = "LC_CMD";
	protected LinkedControlEvent linkedEvent;
	protected HCComponent hcComponent = null;
	public DataLoader NewDataPresent = null;
	public boolean lastLoadCompleted =true;
	/**
	 * Cleared by init, so later resizes recompute mouse-over parameters only when the applet grows
	 * past lastResizeWidth.
	 */
	private boolean firstResize = true;
	private int lastResizeWidth = 0;

	/**
	 * True once initTreeMap has finished; reported by isReady.
	 */
	private boolean ready = false;

	public SubscriptionManager subscriptionmanager = null;

	/**
	 *  Sets the mouseOverCellId attribute of the FieldApplet object
	 *
	 *@param  cellId  The new mouseOverCellId value
	 */
	public void setMouseOverCellId(String cellId) {
		this.mouseOverCellId = cellId;
	}


	/**
	 *  Gets the mouseOverCellId attribute of the FieldApplet object
	 *
	 *@return    The mouseOverCellId value
	 */
	public String getMouseOverCellId() {
		return mouseOverCellId;
	}



	/**
	 * method that returns a CellMetaData object for the cellId that's passed in
	 * 
	 * @param cellId Honeycomb's internal id for this cell
	 * 
	 * @return CellMetaData CellMetaData for this cell
	 * 
	 * @exception CellDataException
	 *                If we are unable to retrieve the meta data for any reason
	 */
	public CellMetaData getCellMetaData(int cellId) throws CellDataException {
		// Collects visibility, tracking, modified flag, size, color, parent title, sibling count
		// and bounds for the cell. Requires a set node UID and an id that matches a node, since
		// the found node is used directly.
		CellMetaData tmpCMD = new CellMetaData();
		Node ourLeaf = null;
		double nodeId;

		// make sure that the node UID attribute is set
		if (Statics.defaultLocale != null) {
			int uidValueIndex = getValueIndex(Statics.defaultLocale);

			// find the leaf node that matches the passed in cellId
			for (int i = 0; i < treeMap.nodes.length; i++) {
				// Get the uid
				nodeId = treeMap.nodes[i].getValue(uidValueIndex);
				// The stored double id is compared with cellId widened to double, so an id of 42
				// matches a stored 42.0.
				if (nodeId == cellId) {
					// get out and store this leaf node
					ourLeaf = treeMap.nodes[i];
					break;
				}
			}

		}
		// add the visibile parameter
		tmpCMD.putBoolean("visible", isVisible(ourLeaf));
		// add tracked
		tmpCMD.putBoolean("tracked", ourLeaf.isTracked());
		// add modified
		tmpCMD.putBoolean("modified", ourLeaf.isModified());
		// add size of cell
		tmpCMD.putNumber("size", ourLeaf.size);
		// add color
		tmpCMD.putObject("color", ourLeaf.color);
		// add the Parent's TITLE
		tmpCMD.putObject("parentNodeTitle", ourLeaf.parentGroup.getData("TITLE"));
		// add the sibling count
		tmpCMD.putNumber("siblingCount", ourLeaf.parentGroup.getChildren().length - 1);
		// add shape attribute
		tmpCMD.putObject("shape", ourLeaf.bounds);

		return tmpCMD;
	}



	/**
	 * returns a CellIdList of modified cellids currently in the treemap
	 * 
	 * @return CellIdList containing cell ids that are modified
	 * 
	 * @exception CellDataException
	 *                if failure while fetching data
	 */
	public CellIdList getModifiedCellIds() throws CellDataException {
		CellIdList tmpIdList = new CellIdList();
		Node tmpLeaf = null;

		for (int i = 0; i < treeMapPanel.modifiedNodes.size(); i++) {
			tmpLeaf = (Node) treeMapPanel.modifiedNodes.elementAt(i);
			// Ids are returned as Double text, so 42 becomes "42.0".
			tmpIdList.add((new Double(tmpLeaf.getValue(getValueIndex(Statics.defaultLocale)))).toString());
		}
		return tmpIdList;
	}


	/**
	 *  Gets the ids of the tracked cells that are currently visible
	 *
	 *@return                      The visibleTrackedCellIds value
	 *@exception  CellDataException  if failure while fetching data
	 */
	public CellIdList getVisibleTrackedCellIds() throws CellDataException {
		CellIdList tmpIdList = new CellIdList();
		Node tmpLeaf = null;

		for (int i = 0; i < treeMapPanel.trackedNodes.size(); i++) {
			tmpLeaf = (Node) treeMapPanel.trackedNodes.elementAt(i);
			// only return cell id's that are visible
			if (isVisible(tmpLeaf)) {
				// Only tracked cells within the drawn depth of the current display root are
				// listed.
				tmpIdList.add((new Double(tmpLeaf.getValue(getValueIndex(Statics.defaultLocale)))).toString());
			}
		}
		return tmpIdList;
	}


	/**
	 * Returns a CellIdList of the tracked cellids
	 * @return    CellIdList containing cell ids that are tracked
	 * @exception CellDataException if failure
	 */
	public CellIdList getTrackedCellIds() throws CellDataException {
		CellIdList tmpIdList = new CellIdList();
		Node tmpLeaf = null;

		for (int i = 0; i < treeMapPanel.trackedNodes.size(); i++) {
			tmpLeaf = (Node) treeMapPanel.trackedNodes.elementAt(i);
			tmpIdList.add((new Double(tmpLeaf.getValue(getValueIndex(Statics.defaultLocale)))).toString());
		}
		return tmpIdList;
	}



	/**
	 * Returns a CellIdList of cellids currently in the treemap
	 * 
	 * @return CellIdList
	 * 
	 * @exception CellDataException
	 *                If we are unable to retrieve cell ids
	 */
	public CellIdList getAllCellIds() throws CellDataException {
		CellIdList tmpIdList = new CellIdList();

		for (int i = 0; i < treeMap.nodes.length; i++) {
			// Every node is listed, whether or not it is currently shown.
			tmpIdList.add((new Double(treeMap.nodes[i].getValue(getValueIndex(Statics.defaultLocale)))).toString());
		}
		return tmpIdList;
	}


	/**
	 * Whether the node lies within the drawn depth of the display root
	 * 
	 * @param node
	 * 
	 * @return boolean
	 */
	public boolean isVisible(Node node) {
		// DRAW_DEPTH comes from tm.draw_depth, clamped to 2..5. A negative depthLeft means the
		// node lies deeper than drawn below the current root.
		int hcDepth = ((Integer) settings.get(Statics.DRAW_DEPTH)).intValue();
		return (TreeMapData.depthLeft(node, treeMapPanel.currentRoot, hcDepth) >= 0);
	}



	/**
	 * Returns a CellIdList of cellids currently visible in the treemap
	 * 
	 * @return CellIdList
	 * 
	 * @exception CellDataException
	 *                if failure
	 */
	public CellIdList getVisibleCellIds() throws CellDataException, Exception {
		CellIdList tmpIdList = new CellIdList();

		for (int i = 0; i < treeMap.nodes.length; i++) {
			// only get the leaf node and ones that are visible
			if (treeMap.nodes[i].isInTree() && isVisible(treeMap.nodes[i])) {
				tmpIdList.add((new Double(treeMap.nodes[i].getValue(getValueIndex(Statics.defaultLocale)))).toString());
			}
		}
		return tmpIdList;
	}



	/**
	 * returns a CellIdList of cellids that are in the same group as the passed in
	 * cellId
	 * 
	 * @param cellId
	 *            Honeycomb's internal id for the cell
	 * 
	 * @return CellIdList containing other cellIds that are in this cells Immediate
	 *         parent group.
	 * 
	 * @exception CellDataException
	 */
	public CellIdList getGroupCellIds(int cellId) throws CellDataException {
		CellIdList tmpIdList = new CellIdList();
		Node ourLeaf = null;
		double nodeId;

		// verify that the node UID attribute is set
		if (Statics.defaultLocale != null) {
			int uidValueIndex = getValueIndex(Statics.defaultLocale);

			// find the leaf node that matches the passed in cellId
			for (int i = 0; i < treeMap.nodes.length; i++) {
				// Get the uid
				nodeId = treeMap.nodes[i].getValue(uidValueIndex);
				if (nodeId == cellId) {
					// get out and store this leaf node
					ourLeaf = treeMap.nodes[i];
					break;
				}
			}

			// walk
			for (int i = 0; i < ourLeaf.parentGroup.children.length; i++) {
				tmpIdList.add((new Double(ourLeaf.parentGroup.children[i].getValue(getValueIndex(Statics.defaultLocale)))).toString());
			}
		} else {
			System.out.println("ERROR: Node UID invalid. Are params tm.value_names and tm.value.uid set ?");
		}
		return tmpIdList;
	}

	public String subscribe(String sid, String regex) throws Exception, CellDataException {
		// Requires init to have created the subscription manager.
		return subscriptionmanager.subscribe(sid, regex);
	}


	public void unsubscribe(String sid) {
		subscriptionmanager.unsubscribe(sid);
	}


	public void unsubscribeAll() {
		subscriptionmanager.unsubscribeAll();
	}


	public void setInitDimOk(boolean ok) {
		// false makes the end of initTreeMap resize to appletDim.
		initDimOk = ok;
		if (Statics.INSTRUMENT) {
			System.out.println("FieldApplet: setting init dim Ok to " + ok);
		}
	}


	/**
	 *  Gets the group attribute of the FieldApplet object
	 *
	 *@return    The group value
	 */
	public String getGroup() {
		return group;
	}


	/**
	 *  Gets the ID attribute of the FieldApplet object
	 *
	 *@return    The ID value
	 */
	public String getID() {
		return appletId;
	}


	/**
	 *  Sets the ID attribute of the FieldApplet object
	 *
	 *@param  id  The new ID value
	 */
	public void setID(String id) {
		appletId = id;
	}


	/**
	 *  Gets the started attribute of the FieldApplet object
	 *
	 *@return    The started value
	 */
	public boolean started() {
		return running;
	}



	/**
	 *The Method getAttrType takes in a attributeName and returns a String that
	 * represents the attribute type of the attribute that was passed in. The String
	 * that is returned is one of several constants.
	 * 
	 * @param attrName The attribute in question 
	 * 
	 * @return String.. the type of the attribute
	 * 
	 * @exception Exception Throws exception if it is unable to get the attribute data
	 *            type.
	 */
	public String getAttrType(String attrName) throws Exception {
		// Returns an empty string when the attribute has no data type or an unknown type code.
		DataTypeInterface dType = null;
		String returnStr = "";

		// find the dataType that matches valueName
		dType = getDataType(attrName);

		// check to make sure we got it
		if (dType != null) {
			// is it numeric?
			if (dType.getType() == 0) {
				returnStr = "NUMBER";
			} else if (dType.getType() == 3) {
				returnStr = "TEXT";
			} else if (dType.getType() == 1) {
				returnStr = "DATE";
			} else if (dType.getType() == 4) {
				returnStr = "IMAGE";
			} else if (dType.getType() == 2) {
				returnStr = "COMPUTATIONAL_ATTRIB";
			}
		}// end of if
		return returnStr;
	}



	/**
	 *  Gets the cellId attribute of the FieldApplet object
	 *
	 *@param  leaf  the node whose id is wanted
	 *@return       The cellId value, or negative infinity if no node UID attribute is set
	 */
	public double getCellId(Node leaf) {
		// Negative infinity marks an unset node UID attribute.
		String uid = Statics.defaultLocale;
		int uidValueIndex = -1;
		double cellId = Double.NEGATIVE_INFINITY;

		if (uid != null) {
			uidValueIndex = leaf.getValueIndex(uid);
			cellId = leaf.getValue(uidValueIndex);
		}// end of if uid != null
		return cellId;
	}



	/**
	 *The getCellDataforAttr method returns the value of one attribute for a
	 * particular cell with in the treemap.
	 * 
	 * @param cellId the Honeycomb internal cellid
	 * @param attrName the attribute name
	 * 
	 * @return String the value as text, or null if there is none or the attribute is
	 *         not a number, text or date attribute
	 * 
	 * @exception Exception Exception thrown if the node UID attribute is not set
	 */
	public String getCellDataforAttr(int cellId, String attrName) throws Exception {
		// Unknown attributes and image or computational types give null. An unset node UID throws.
		double value;
		double nodeId;
		String returnValue = null;
		Object returnData = "";
		DataTypeInterface dType = null;
		String dataAsText = "";
		dType = getDataType(attrName);

		// check to make sure we got it
		if (dType == null) {
			return null;
		}
		// is it numeric?
		if (dType.getType() == 0) {
			dataAsText = "NUMBER";
		} else if (dType.getType() == 3) {
			dataAsText = "TEXT";
		} else if (dType.getType() == 1) {
			dataAsText = "DATE";
		} else {
			// return null since this is an image
			return null;
		}

		// verify that the node UID attribute is set
		if (Statics.defaultLocale != null) {
			int uidValueIndex = getValueIndex(Statics.defaultLocale);

			// the last leaf node that matches the passed in cellId wins
			if (dataAsText.equals("NUMBER")) {
				for (int i = 0; i < treeMap.nodes.length; i++) {
					// Get the uid
					nodeId = treeMap.nodes[i].getValue(uidValueIndex);

					if (nodeId == cellId) {
						value = treeMap.nodes[i].getValue(attrName);

						// Negative infinity marks a missing number, which gives null.
						if (value != Double.NEGATIVE_INFINITY) {
							returnValue = Double.toString(value);
						}
					}
				}
			} else if (dataAsText.equals("TEXT") || dataAsText.equals("DATE")) {
				for (int i = 0; i < treeMap.nodes.length; i++) {
					// Get the uid
					nodeId = treeMap.nodes[i].getValue(uidValueIndex);
					if (nodeId == cellId) {
						returnData = treeMap.nodes[i].getData(attrName);
						if (returnData != null) {
							returnValue = returnData.toString();
						}
					}
				}
			}// end of if TEXT
		} else {
			throw new Exception("Node UID invalid, unable to get cell data. ");
		}

		return returnValue;
	}


	/**
	 * Returns the names and types of the value and optional attributes as a JSON
	 * String
	 * 
	 * @return String
	 */

	public String getAttrTypes() {
		String[] valueNames = getValueNames();
		String[] optionalNames = getOptionalNames();

		DataTypeInterface dType = null;
		String name = null;
		String type = null;
		String text = null;

		for (int i = 0; i < valueNames.length; i++) {
			dType = getDataType(valueNames[i]);

			if (dType == null) {
				System.out.println("data type undefined for " + valueNames[i]);
				return null;
			}
			if (dType.getType() == 0) {
				type += "," + "\"" + "NUMBER" + "\"";
			} else if (dType.getType() == 2) {
				type += "," + "\"" + "COMPUTATIONAL_ATTRIB" + "\"";
			}
			name += "," + "\"" + valueNames[i] + "\"";
		}
		for (int i = 0; i < optionalNames.length; i++) {
			dType = getDataType(optionalNames[i]);

			if (dType == null) {
				System.out.println("data type undefined for " + optionalNames[i]);
				return null;
			}
			if (dType.getType() == 3) {
				type += "," + "\"" + "TEXT" + "\"";
			} else if (dType.getType() == 1) {
				type += "," + "\"" + "DATE" + "\"";
			} else if (dType.getType() == 4) {
				type += "," + "\"" + "IMAGE" + "\"";
			}

			name += "," + "\"" + optionalNames[i] + "\"";
		}
		// name and type start as null, so the first += produces text such as null,"a","b". Cutting
		// after the first comma drops that leading "null" and leaves "a","b".
		try {
			text = writeCellDataToStream(new StringBuffer(0), name.substring(name.indexOf(',') + 1, name.length()),
					type.substring(type.indexOf(',') + 1, type.length()));
		} catch (Exception x) {
			x.printStackTrace();
		}

		return text;

	}


	/**
	 * Builds {"columns":[...],"types":[...],"Data":[...]} for one cell from its number, text and
	 * date attributes, sorted case-insensitively. Returns null when the node UID is unset or an
	 * attribute has no data type.
	 */
	public String getCellData(int cellId) {
		String[] a = this.getModifiableAttributes();

		Arrays.sort(a, String.CASE_INSENSITIVE_ORDER);
		StringBuffer buffer = new StringBuffer();
		Node ourLeaf = null;
		double nodeId;
		DataTypeInterface dType = null;
		StringBuffer name = new StringBuffer();
		StringBuffer type = new StringBuffer();
		StringBuffer data = new StringBuffer();
		int i = -1;

		if (Statics.defaultLocale == null) {
			System.out.println("Error in getCellData: Node UID is undefined.");
			return null;
		}
		int uidValueIndex = getValueIndex(Statics.defaultLocale);

		// Unlike the other lookups this loop doesn't stop, so the last node with the id is used.
		for (i = 0; i < treeMap.nodes.length; i++) {
			// Get the uid
			nodeId = treeMap.nodes[i].getValue(uidValueIndex);
			if (nodeId == cellId) {
				// store this leaf node
				ourLeaf = treeMap.nodes[i];
			}

		}
		for (int j = 0; j < a.length; j++) {
			// The test is a substring search in the raw parameter text, so any attribute whose
			// name occurs within that text is skipped.
			if ((getParameter("tm.optional_names") != null) && (getParameter("tm.optional_names").indexOf(a[j]) > -1)) {
				continue;
			}

			dType = getDataType(a[j]);

			if (dType == null) {
				System.out.println("data type undefined for " + a[j]);
				return null;
			}
			// is it numeric?
			if (dType.getType() == 0) {
				type.append("\"" + "NUMBER" + "\"");
				data.append("\"");
				// Missing values appear as a single space.
				if (ourLeaf.getValue(a[j]) != Double.NEGATIVE_INFINITY) {
					data.append(ourLeaf.getValue(a[j]));
				} else {
					data.append(" ");
				}
				data.append("\"");
			} else if (dType.getType() == 3) {
				type.append("\"" + "TEXT" + "\"");

				data.append("\"");
				if (ourLeaf.getData(a[j]) != null) {
					// Backslashes are escaped before quotes so the backslashes added for quotes
					// are not doubled again. For example, a"b becomes a\"b.
					data.append(ourLeaf.getData(a[j]).toString().replace("\\", "\\\\").replace("\"", "\\\""));
				} else {
					data.append(" ");
				}
				data.append("\"");
			} else if (dType.getType() == 1) {
				type.append("\"" + "DATE" + "\"");
				data.append("\"");
				if (ourLeaf.getData(a[j]) != null) {
					data.append(ourLeaf.getData(a[j]));
				} else {
					data.append(" ");
				}
				data.append("\"");
			}
			name.append("\"");
			name.append(a[j]);
			name.append("\"");
			if (j < a.length - 1) {
				name.append(",");
				type.append(",");
				data.append(",");
			}
		}

		buffer.append("{");
		buffer.append("\"columns\":[");
		buffer.append(name.toString());
		buffer.append("],");
		buffer.append("\"types\":[");
		buffer.append(type.toString());
		buffer.append("],");
		buffer.append("\"Data\":[");
		// Newlines in the values are written as the two characters backslash and n, so each value
		// stays a single JSON string.
		buffer.append((data.toString()).replace("\n", "\\n"));
		buffer.append("]");
		buffer.append("}");
		if (Statics.INSTRUMENT_LEVEL2) {
			System.out.println("jsonData: " + buffer.toString());
		}
		return buffer.toString();

	}

	/**
	 * Appends {"columns":[name],"Data":[data]} to buf and returns the whole buffer, including
	 * anything it held before.
	 */
	public String writeCellDataToStream(StringBuffer buf, String name, String data) throws IOException {
		buf.append("{");
		buf.append("\"columns\":[");
		buf.append(name);
		buf.append("],");
		buf.append("\"Data\":[");
		buf.append(data);
		buf.append("]");
		buf.append("}");
		if (Statics.INSTRUMENT_LEVEL2) {
			System.out.println("Buffer ::" + buf);
		}
		return buf.toString();
	}

	/**
	 *  Sets the modified status to false for the cell id that was passed in.
	 *
	 *@param  cellId  The new modifiedCell value
	 */
	public void clearModifiedCell(int cellId) throws Exception {
		double nodeId;

		if (Statics.defaultLocale != null) {
			int uidValueIndex = getValueIndex(Statics.defaultLocale);

			// get the leaf node with our cellId
			for (int i = 0; i < treeMap.nodes.length; i++) {
				// Get the uid
				nodeId = treeMap.nodes[i].getValue(uidValueIndex);

				if (nodeId == cellId) {
					// setNodeModified locks the same list again. Java monitors are reentrant, so
					// the nested lock is allowed.
					synchronized (treeMapPanel.modifiedNodes) {
						setNodeModified(treeMap.nodes[i], false);
					}
					break;
				}
			}// end of for loop
		} else {
			throw new Exception("Node UID invalid, unable to clear the modified status.");
		}
	}



	/**
	 *Go through all the cells in the treemap and clear their respective modified cells.
	 * 
	 * @exception Exception
	 *                Throws exception if we are unable to clear the modified status
	 */
	public void clearAllModifiedCells() throws Exception {
		// clear all modified cells by passing in true
		treeMapPanel.clearModified(true);
	}



	/**
	 * Clear the modified states of all the cells that are currently being displayed on
	 * the screen.
	 * 
	 * @exception Exception
	 *                If we are unable to clear the modified status
	 */
	public void clearVisibleModifiedCells() throws Exception {
		// clear only the visible modifed cells by pass in false
		treeMapPanel.clearModified(false);
	}


	/**
	 * Returns a count of all cells that are currently being displayed on the screen
	 * 
	 * @return int The count of all the cells that are visible on the screen
	 */

	public int countVisibleCells() {
		// Counts the leaves under the current display root.
		return treeMapPanel.currentRoot.leafCount;
	}



	/**
	 * Returns a count of all the cells that the treemap is currently using
	 * 
	 * @return int The count of all the cells available
	 */

	public int countAllCells() {
		return treeMap.nodes.length;
	}


	/**
	 *  Mimics the UI to program highlighting of the cell with the cellId
	 *
	 *@param  cellId  The cellId to highlight
	 */
	public void highlightCell(int cellId) {
		Node ourLeaf = null;
		double nodeId;

		if (Statics.defaultLocale != null) {
			int uidValueIndex = getValueIndex(Statics.defaultLocale);

			// get the leaf node with our cellId
			for (int i = 0; i < treeMap.nodes.length; i++) {
				nodeId = treeMap.nodes[i].getValue(uidValueIndex);
				if (nodeId == cellId) {
					// get out and store this leaf node
					ourLeaf = treeMap.nodes[i];
					break;
				}
			}// end of for loop
		} else {
			System.out.println("Error in trackCell: tm.value.uid param is undefined.");
		}

		try {
			// When no node matches, null is passed to setPinnedNode.
			treeMapPanel.setPinnedNode(ourLeaf);
			treeMapPanel.recomputeCells();
			treeMapPanel.repaint();
		} catch (Exception x) {
			System.out.println("Error in highlightCell: " + x.getMessage());
		}
	}


	/**
	 *  Returns the honeycomb id of the last selected cell
	 *
	 *@return    The lastSelectedCell value
	 */
	public double getLastSelectedCellId() {
		// NaN means there is no selection or the selection is a group.
		double cellId = Double.NaN;

		NodeInterface lastSelectedNode = getPreviousNode();
		if (lastSelectedNode == null || lastSelectedNode.isGroup()) {
			return cellId;
		}

		if (Statics.defaultLocale != null) {
			int valueIndex = getValueIndex(Statics.defaultLocale);
			cellId = getPreviousNode().getValue(valueIndex);
		} else {
			System.out.println("Error in getLastSelectedCellId: tm.value.uid param is undefined.");
		}

		return cellId;
	}


	/**
	 * Programmatically set last selected cell
	 * 
	 * @param cellId
	 *            The cell id of last selected
	 */
	public void setLastSelectedCell(double cellId) {
		Node ourLeaf = null;

		if (Statics.defaultLocale != null) {
			int valueIndex = getValueIndex(Statics.defaultLocale);

			// get the leaf node with our cellId
			for (int i = 0; i < treeMap.nodes.length; i++) {
				if (treeMap.nodes[i].getValue(valueIndex) == cellId) {
					// get out and store this leaf node
					ourLeaf = treeMap.nodes[i];
					break;
				}
			}
		} else {
			System.out.println("Error in trackCell: tm.value.uid param is undefined.");
		}

		// An id with no match sets selectedNode to null, which clears the selection.
		try {
			// set previous node to ourLeaf
			this.treeMapPanel.selectedNode = ourLeaf;
			this.treeMapPanel.recomputeCells();
			this.treeMapPanel.repaint();
		} catch (Exception x) {
			System.out.println(x.getMessage());
		}

	}


	/**
	 *  Gives the cell with the cellId a colored border
	 *
	 *@param  cellId  The cellId to track
	 */
	public void trackCell(int cellId) {
		Node ourLeaf = null;

		if (Statics.defaultLocale != null) {
			int valueIndex = getValueIndex(Statics.defaultLocale);

			// get the leaf node with our cellId
			for (int i = 0; i < treeMap.nodes.length; i++) {
				if (treeMap.nodes[i].getValue(valueIndex) == cellId) {
					// get out and store this leaf node
					ourLeaf = treeMap.nodes[i];
					break;
				}
			}
		} else {
			System.out.println("Error in trackCell: tm.value.uid param is undefined.");
		}

		// An unknown id changes nothing.
		if (ourLeaf != null) {
			try {
				treeMapPanel.setTracked(ourLeaf, true);
				treeMapPanel.recomputeCells();
				treeMapPanel.repaint();
			} catch (Exception x) {
				System.out.println(x.getMessage());
			}
		}
	}


	/**
	 *  Untracks a cell with the cellId
	 *
	 *@param  cellId  The cellId to untrack
	 */
	public void untrackCell(int cellId) {
		Node ourLeaf = null;

		if (Statics.defaultLocale != null) {
			int valueIndex = getValueIndex(Statics.defaultLocale);

			// get the leaf node with our cellId
			for (int i = 0; i < treeMap.nodes.length; i++) {
				if (treeMap.nodes[i].getValue(valueIndex) == cellId) {
					// get out and store this leaf node
					ourLeaf = treeMap.nodes[i];
					break;
				}
			}
		} else {
			System.out.println("Error in trackCell: tm.value.uid param is undefined.");
		}

		if (ourLeaf != null) {
			try {
				treeMapPanel.setTracked(ourLeaf, false);
				treeMapPanel.recomputeCells();
				treeMapPanel.repaint();
			} catch (Exception x) {
				System.out.println(x.getMessage());
			}
		}
	}



	/**
	 * Gives all the visible cells a colored border
	 */
	public void trackVisibleCells() {
		try {
			treeMapPanel.trackVisible();
			treeMapPanel.recomputeCells();
			treeMapPanel.repaint();
		} catch (Exception x) {
			System.out.println(x.getMessage());
		}
	}



	/**
	 * removes the colored border for all the visible tracked cells
	 */
	public void untrackVisibleCells() {
		try {
			treeMapPanel.untrackVisible();
			treeMapPanel.recomputeCells();
			treeMapPanel.repaint();
		} catch (Exception x) {
			System.out.println(x.getMessage());
		}
	}

	/**
	 * Remove the colored border for all the tracked cells on the treemap
	 */
	public void untrackAllCells() {
		try {
			treeMapPanel.untrackAll();
			treeMapPanel.recomputeCells();
			treeMapPanel.repaint();
		} catch (Exception x) {
			System.out.println(x.getMessage());
		}
	}


	/**
	 * method that updates the attr specified by attrName for the node that contains
	 * cellId with the value that's passed in by value
	 * 
	 * @param cellId
	 *            A cell id
	 * @param attrName
	 *            attribute name
	 * @param value
	 *            the value. A date must match the attribute's date format, a
	 *            number must parse as a double
	 * 
	 * @exception Exception
	 *                Exception raised if there was a NumFormatException or if
	 *                updating a date failed
	 */
	public boolean updateCellData(int cellId, String attrName, String value) throws Exception {
		// Finds the first node whose id equals cellId, writes the value, marks the node modified
		// and keeps the attribute's enumeration table and range current. Returns true on a write.
		// Returns false when no node matches, when a text value is empty, or for computational and
		// image attributes.
		double nodeId;
		int valueIndex = -1;
		DataTypeInterface dType = getDataType(attrName);
		DataType lDType = (DataType) dType;
		Double dObject;
		if (dType != null) {
			// valueIndex holds the type code here: 0 is number, 1 is date, 3 is text.
			valueIndex = dType.getType();

			// make sure we have a valid node UID attribute
			if (Statics.defaultLocale != null) {
				int uidValueIndex = getValueIndex(Statics.defaultLocale);

				// numeric?
				if (valueIndex == 0) {
					// A value that isn't a number throws NumberFormatException before any node is
					// touched.
					double numResult = Double.parseDouble(value);

					for (int j = 0; j < treeMap.nodes.length; j++) {
						// get the uid
						nodeId = treeMap.nodes[j].getValue(uidValueIndex);
						if (nodeId == (double) cellId) {
							// update the attr
							treeMap.nodes[j].setValue(attrName, numResult);
							setNodeModified(treeMap.nodes[j], true);
							// keep the enumeration table up to date
							if (dType.isEnumerated()) {
								// A numeric enumeration maps each value to itself. A new value
								// raises occurrences and widens the range.
								dObject = new Double(numResult);
								if (!lDType.enumerationMap.containsKey(dObject)) {
									lDType.enumerationMap.put(dObject, dObject);
									lDType.occurrences++;
									lDType.updateRange(numResult);
								}
							}
							if (treeMapPanel.trackModified) {
								treeMapPanel.trackModified();
							}
							return true;
						}
					}
				} else if (valueIndex == 3) {
					// update the attr
					boolean wasUpdated=false;

					for (int j = 0; j < treeMap.nodes.length; j++) {
						// get the uid
						nodeId = treeMap.nodes[j].getValue(uidValueIndex);
						if (nodeId == (double) cellId) {
							Object tmpObj = treeMap.nodes[j].getData(attrName);
							// an empty value leaves the cell alone, "blank" clears it
							if (!value.equals("")) {
								if(value.equalsIgnoreCase("blank")){
									value = "";
								}
								treeMap.nodes[j].removeData(attrName);

								// add this String
								treeMap.nodes[j].putData(attrName, value);
								if (dType.isEnumerated() && (value != null)) {
									Number num = (Number) lDType.enumerationMap.get(value);
									// A new text value gets the next code. With occurrences at 3
									// it is stored as 3 and occurrences becomes 4. A known value
									// reuses its code, and the store index holds that code.
									if (num == null) {
										lDType.enumerationMap.put(value, new Integer(lDType.occurrences));
										treeMap.nodes[j].setValue(lDType.storeIndex, lDType.occurrences++);
									} else {
										treeMap.nodes[j].setValue(lDType.storeIndex, num.doubleValue());
									}
									lDType.updateRange(treeMap.nodes[j].getValue(lDType.storeIndex));
								}
								setNodeModified(treeMap.nodes[j], true);
								if (treeMapPanel.trackModified) {
									treeMapPanel.trackModified();
								}
								wasUpdated=true;
							}
							break;
						}
					}
					if(wasUpdated){
						return true;
					}
				} else if (valueIndex == 1) {
					boolean wasUpdated = false;
					// update the attr
					for (int j = 0; j < treeMap.nodes.length; j++) {
						// get the uid
						nodeId = treeMap.nodes[j].getValue(uidValueIndex);
						if (nodeId == (double) cellId) {
							Object tmpObj = treeMap.nodes[j].getData(attrName);
							try {
								// test to see if a date will be generated
								Date tmpDate = lDType.dateFormat.parse(value);
								// update the time stamp
								treeMap.nodes[j].setValue(dType.getValueStoreIndex(), Statics.toJulianDate(tmpDate));


								// The text is replaced only after the date parsed, so a bad date
								// leaves both the stored text and the time stamp as they were.
								treeMap.nodes[j].removeData(attrName);
								treeMap.nodes[j].putData(attrName, value);
								if (dType.isEnumerated() && (tmpDate != null)) {
									if (!lDType.enumerationMap.containsKey(value)) {
										lDType.enumerationMap.put(value, new Double(Statics.toJulianDate(tmpDate)));
										lDType.occurrences++;
									}
									lDType.updateRange(treeMap.nodes[j].getValue(lDType.storeIndex));
								}
								setNodeModified(treeMap.nodes[j], true);
								if (treeMapPanel.trackModified) {
									treeMapPanel.trackModified();
								}
							} catch (Exception ex) {
								throw new Exception("DATE attribute " + attrName + " not updated due to error: " + ex.getMessage());
							}
							System.out.println("DATE type valName:" + attrName + " i=" + j);
							wasUpdated = true;
							break;
						}
					}
					if(wasUpdated){
						return true;
					}
				}
			} else {
				throw new Exception("Node UID invalid, unable to update data.");
			}
		} else {
			throw new Exception("data type undefined for " + attrName);
		}
		return false;
	}


	/**
	 * Manually colors the treemap
	 * 
	 * @return boolean True if success treemap has been recolored successfully
	 */
	public boolean reColorTreemap() {
		// Colors are reassigned from the current color attribute; the method always returns true.
		int colorIndex = getValueIndex(settings.get(Statics.CURRENT_COLOR).toString());

		treeMap.reAssignColorData(colorIndex);

		try {
			treeMapPanel.recomputeCells();
			treeMapPanel.repaint();
		} catch (Exception excp) {
			System.err.println(excp);
		}
		return true;

	}


	/**
	 * Changes the color of this cell with cellId.
	 * 
	 * @param cellId
	 *            Honeycomb's internal id
	 * @param newColor
	 *            The hex color code for this color
	 * @return boolean True if cell's color has been changed successfully.
	 */
	public boolean changeCellColor(int cellId, String newColor) {

		Color targetColor;
		try {
			// Color.decode accepts forms such as "#FF0000", "0xFF0000" or a decimal number.
			// Anything else returns false without touching the treemap.
			targetColor = Color.decode(newColor);
		} catch (Exception colorException) {
			System.err.println("Color error: " + colorException);
			return false;
		}

		double nodeId;

		if (Statics.defaultLocale != null) {
			int uidValueIndex = getValueIndex(Statics.defaultLocale);

			// get the leaf node with our cellId
			for (int i = 0; i < treeMap.nodes.length; i++) {
				// Get the uid
				nodeId = treeMap.nodes[i].getValue(uidValueIndex);

				// Only the first node with the id is recolored.
				if (nodeId == cellId) {
					treeMap.nodes[i].setColor(targetColor);
					try {
						// Refresh the treemap.
						treeMapPanel.recomputeCells();
						treeMapPanel.repaint();
					} catch (Exception excp) {
						System.err.println(excp);
					}
					return true;
				}
			}// end of for loop
			return false;
		} else {
			System.err.println("Node UID invalid, unable to update data. Is tm.value_names set?");
			return false;
		}

	}


	/**
	 *  Sets the size of the Honeycomb and updates the applet in real time.
	 *
	 *@param  newWidth   The new width in pixels
	 *@param  newHeight  The new height in pixels
	 */
	public void resizeApplet(int newWidth, int newHeight) {
		if (Statics.INSTRUMENT) {
			System.out.println("FieldApplet.resizeApplet: dim " + newWidth + "x" + newHeight + " getSize=(" + getSize() + ")");
		}
		// Before init completes, the size is only remembered and initDimOk is cleared. The end of
		// initTreeMap then applies it once the treemap exists.
		if (!running) {
			appletDim = new Dimension(newWidth, newHeight);
			setInitDimOk(false);
			return;
		}

		Dimension tmpDim = getSize();
		// An unchanged size does nothing.
		if (tmpDim.width == newWidth && tmpDim.height == newHeight) {
			return;
		}

		running = false;

		try {
			// The group-name grid is rebuilt only when group names are active, and is sized to the
			// new area.
			if (settings.get(Statics.GROUP_NAME_GRID) != null) {
				SpatialGrid newGrid = new SpatialGrid(50, newWidth, newHeight, 0, 0);
				settings.put(Statics.GROUP_NAME_GRID, newGrid);
			}

			Dimension newDim = new Dimension(newWidth, newHeight);

			GroupNode rootGroup = generateTreemap(newDim);

			treeMapPanel.updateSize(newDim, mediaTracker);
			treeMapPanel.reshape(0, 0, newDim.width, newDim.height);

			// Mouse-over parameters are reread only on the first resize or when the applet widens,
			// because MOVER_WIDTH is capped by the width. A narrower applet keeps the larger cap.
			if (firstResize || (newWidth > lastResizeWidth)) {
				int newLevel = initMouseOverParams(mediaTracker, newWidth);
				treeMapPanel.displayMode = newLevel;

				lastResizeWidth = newWidth;
				firstResize = false;
			}

			treeMapPanel.zoomToGroup(rootGroup);
			setSize(newDim);
			treeMapPanel.repaint();
		} catch (Exception x) {
			System.err.println("ERROR resizing: " + x);
		}

		// Reset even after an error so the applet keeps responding.
		running = true;
	}



	/**
	 *  Passes the state to the page's JS_SetState function
	 *
	 *@param  state  The new jSState value
	 *@return        error messages, null entries on success
	 */
	public String[] setJSState(String state) {
		String eval_string = "";
		// A one-element array whose entry stays null when the call worked or no JS_SetState
		// function is set.
		String[] err_strings = {null};

		String hcstatechangedString = getParameter("JS_SetState");

		if (hcstatechangedString != null && hcstatechangedString.length() != 0) {
			try {
				netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
				// The state text is inserted verbatim as the argument. JS_SetState "onState" with
				// state {a:1} evaluates onState({a:1});.
				eval_string = hcstatechangedString + "(" + state + ");";

				win.eval(eval_string);
			} catch (Exception x) {
				System.err.println("ERROR setting js_state -" + x);
				x.printStackTrace();
				err_strings[0] = "Error calling " + hcstatechangedString;
			}
		}

		return err_strings;
	}


	/**
	 *  Sets the state attribute of the FieldApplet object
	 *
	 *@param  state  The new state value
	 *@return        error messages, null entries on success
	 */
	public String[] setState(Object[] state) {
		// state is either a one-element command or the array built by getState. For that array,
		// [0] is the group path joined by '|', [1] the tracked ids, and the selected id is at [4],
		// or at [2] when there are four entries or fewer. Result [0] reports zoom problems and [1]
		// tracking or selection problems.
		String[] err_strings = {null, null};
		resetComputationalAttributes();

		if (state.length == 1) {
			// "start_state" and "initial_state" only set flags; the treemap stays as it is until a
			// later call.
			if ("start_state".equals(state[0])) {
				suppressUpdates = true;
				return err_strings;
			} else if ("initial_state".equals(state[0])) {
				suppressUpdates = true;
				initialState = true;
				return err_strings;
			} else {
				// Any other single entry ends suppression and shows the whole tree.
				suppressUpdates = false;
				try {
					notifyComputationalChange(false);
					treeMapPanel.zoomToGroup(treeMap.rootGroup);
					HCUpdateMessage mess = new HCUpdateMessage(this, treeMapPanel.currentRoot.leafCount, treeMap.nodes.length);

					mess.setApplyStateFlag(2);
					sendPOmessage(mess);
				} catch (Exception x) {}

				treeMapPanel.repaint();
				return err_strings;
			}
		}

		String stateGroup = (String) state[0];
		String[] trackedList = (String[]) state[1];

		try {
			err_strings[1] = treeMapPanel.trackNodesByValues(trackedList, treeMap.nodes, getValueIndex(Statics.defaultLocale));
		} catch (Exception x) {
			System.err.println("ERROR setting state in applet " + this + " - " + x);
			err_strings[1] = "Error setting tracked cells";
		}

		highlightLastSelected = ((Boolean) settings.get(Statics.SELECTED_CELL_HILIGHT)).booleanValue();
		if (highlightLastSelected) {
			String selectedCellUid = (String) state[state.length > 4 ? 4 : 2];

			// "-1" stands for no selected cell.
			if (selectedCellUid != null && !selectedCellUid.equals(String.valueOf(-1))) {
				try {
					err_strings[1] = treeMapPanel.selectNodeByValue(selectedCellUid, treeMap.nodes, getValueIndex(Statics.defaultLocale));
				} catch (Exception x) {
					System.err.println("ERROR setting state in applet " + this + " - " + x);
					err_strings[1] = "Error highlighting last selected cell";
				}
			}
		}

		suppressUpdates = false;

		try {
			notifyComputationalChange(false);
			GroupNode rootGroup = generateTreemap(getSize());
			GroupNode firstGroup = null;

			if (stateGroup != null && !stateGroup.trim().equals("")) {
				FastStringTokenizer pathNames = new FastStringTokenizer(stateGroup, "|");
				GroupNode currentGroup = null;
				FastHashtable dataTable;
				GroupNode newGroup = null;
				int depth = 0;

				// Each token becomes a probe GroupNode holding only a TITLE and a link to the
				// previous probe, so findGroup can match the path so far.
				while (pathNames.hasMoreTokens()) {
					dataTable = new FastHashtable(1);
					dataTable.put("TITLE", pathNames.nextToken());
					newGroup = new GroupNode(treeMap, dataTable, null, null, null, null, -1, -1, null, null, -1, -1, null, -1, null, null);
					newGroup.parentGroup = currentGroup;
					currentGroup = newGroup;

					depth++;
					if (depth == 1) {
						firstGroup = newGroup;
					}

					GroupNode foundGroup = treeMap.findGroup(newGroup);

					// When the path isn't found as a whole, the children of the parent path are
					// searched by title. A missing parent stops the walk and reports that the
					// group can't be found.
					if (foundGroup == null) {
						if ((foundGroup = treeMap.findGroup(newGroup.parentGroup)) != null) {
							NodeInterface[] children = foundGroup.getChildren();

							for (int i = 0; i < children.length; i++) {
								if (newGroup.getData("TITLE").equals(children[i].getData("TITLE"))) {
									treeMapPanel.zoomStack.push(foundGroup);
									treeMapPanel.zoomTarget = (GroupNode) children[i];
									currentGroup = (GroupNode) children[i];
									break;
								}
							}// end for
						}// end if foundGroup != null
						else {
							err_strings[0] = "Unable to find group '" + stateGroup + "' to zoom to";
							break;
						}
					} else if (!foundGroup.getData("TITLE").equals(firstGroup.getData("TITLE"))) {
						settings.put(Statics.CURRENT_GROUP, firstGroup.getData("TITLE"));
						treeMapPanel.clearZoomHistory();
						resetComputationalAttributes();
						notifyComputationalChange(false);
						firstGroup = generateTreemap(getSize());
						currentGroup = firstGroup;
					} else {
						treeMapPanel.zoomStack.push(foundGroup);
						treeMapPanel.zoomTarget = foundGroup;
						currentGroup = foundGroup;
					}
				}// end while
			}// end outermost if

			// Zooms to the regenerated root when the first path element carries its title,
			// otherwise to firstGroup. The zoomStack and zoomTarget pushed above hold the deeper
			// levels.
			if (firstGroup != null) {
				if (firstGroup.getData("TITLE").equals(rootGroup.getData("TITLE"))) {
					treeMapPanel.zoomToGroup(rootGroup);
				} else {
					treeMapPanel.zoomToGroup(firstGroup);
				}
			} else {
				treeMapPanel.zoomToGroup(rootGroup);
			}

			HCUpdateMessage message = new HCUpdateMessage(this, treeMapPanel.currentRoot.leafCount, treeMap.nodes.length);

			// Flag 1 is posted only for the first full state after "initial_state"; every other
			// applied state posts 2.
			if (initialState) {
				message.setApplyStateFlag(1);
				initialState = false;
			} else {
				message.setApplyStateFlag(2);
			}

			sendPOmessage(message);
			treeMapPanel.repaint();
		} catch (Exception x) {
			System.err.println("ERROR setting state in applet " + this + " - " + x);
			err_strings[0] = "Error zooming to group " + stateGroup;
		}

		return err_strings;
	}


	public HCComponent getHCComponent() {
		return hcComponent;
	}


	/**
	 *  Gets the state attribute of the FieldApplet object
	 *
	 *@return    The state value
	 */
	public Object[] getState() {
		// Layout matches setState: [0] group path, [1] tracked ids with markers, [2] size spec,
		// [3] color spec, [4] selected cell id, [5] page data from JS_GetState.
		Object[] state = new Object[6];

		NodeInterface tmpNode;
		String groupString = "";

		tmpNode = getDisplayRoot();

		// A display root without leaves is replaced by its parent, so the path names a group that
		// shows cells.
		if (tmpNode.getLeafCount() == 0) {
			tmpNode = tmpNode.getParent();
		}

		// Walks up to the root, prepending titles. A root "All" over a displayed "Tech" gives
		// "All|Tech|".
		for (; tmpNode != null; tmpNode = tmpNode.getParent()) {
			groupString = (tmpNode.getData("TITLE")) + "|" + groupString;
		}

		state[0] = groupString;

		if (Statics.defaultLocale != null) {
			NodeInterface[] tracked = getTrackedLeaves();
			String[] trackedList = new String[tracked.length];
			int valueIndex = getValueIndex(Statics.defaultLocale);

			for (int i = 0; i < tracked.length; i++) {
				trackedList[i] = Double.toString(tracked[i].getValue(valueIndex));
				// Each entry is the id followed by a marker: "17.0,CI" for both track color and
				// image, "17.0,C" for color only, and "17.0,I" otherwise.
				if (tracked[i].getData("_TRACK_COL") != null && tracked[i].getData("_TRACK_IMG") != null) {
					trackedList[i] += ",CI";
				} else if (tracked[i].getData("_TRACK_COL") != null) {
					trackedList[i] += ",C";
				} else {
					trackedList[i] += ",I";
				}
			}
			state[1] = trackedList;

			highlightLastSelected = ((Boolean) settings.get(Statics.SELECTED_CELL_HILIGHT)).booleanValue();
			if (highlightLastSelected) {
				if (getPreviousNode() == null || getPreviousNode().isGroup()) {
					state[4] = null;
				} else {
					state[4] = Double.toString(getPreviousNode().getValue(valueIndex));
				}
			} else {
				state[4] = null;
			}

		} else {
			state[1] = null;
			state[4] = null;
		}

		state[2] = settings.get(Statics.CURRENT_SIZE);
		state[3] = settings.get(Statics.CURRENT_COLOR);

		String hcstatechangedString = getParameter("JS_GetState");

		if (hcstatechangedString != null && hcstatechangedString.length() != 0) {
			netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
			String eval_string = hcstatechangedString + "();";
			Object jsdata = win.eval(eval_string);

			if (jsdata != null) {
				try {
					// The page's answer is passed through CellMetaData; text it can't parse leaves
					// [5] null.
					CellMetaData tmpMetadata = new CellMetaData(jsdata.toString());

					state[5] = tmpMetadata.toString();
				} catch (Exception excp1) {
					state[5] = null;
				}

			} else {
				state[5] = null;
			}
		} else {
			state[5] = null;
		}

		return state;
	}



	/**
	 *  Returns system information about the Honeycomb.
	 *
	 *@return    The appletInfo value
	 */
	@Override
	public String getAppletInfo() {
		return "Copyright (c) 2001, Northwind Labs, code by Alex Sample.";
	}


	/**
	 *  Gets the blackboard attribute of the FieldApplet object
	 *
	 *@return    The blackboard value
	 */
	public FastHashtable getBlackboard() {
		return blackboard;
	}


	/**
	 *  Sets, replaces or removes a status message and shows all current ones
	 *
	 *@param  messageId  id of the status message
	 *@param  message    the text, or null to remove the message
	 */
	public void setStatusMessage(String messageId, String message) {
		// The text shows every current message after the prefix. Each is followed by five spaces,
		// except a newly added one.
		StringBuffer messageText = new StringBuffer("Honeycomb Status:  ");

		String[] currentStatus;

		for (int i = 0; i < statusMessages.size(); i++) {
			currentStatus = (String[]) statusMessages.elementAt(i);
			// Ids are matched by reference with ==, not by equals, so a caller must pass the same
			// String instance it used when adding in order to replace or remove that message.
			if (currentStatus[0] == messageId) {
				messageId = null;
				// if message is null, remove the status
				if (message == null) {
					statusMessages.removeElementAt(i);
				} else {
					currentStatus[1] = message;
				}
				// Stepping back one index serves both branches. After a removal it revisits the
				// element that moved into slot i. After a replacement it revisits the same entry,
				// which now falls into the else branch because messageId was set to null, so its
				// new text is appended like the others.
				i--;
			} else {
				messageText.append(currentStatus[1]);
				messageText.append("     ");
			}
		}

		// A null messageId here means the id was already in the list. A new entry is added only
		// for an unknown id with non-null text.
		if (messageId != null && message != null) {
			currentStatus = new String[2];
			currentStatus[0] = messageId;
			currentStatus[1] = message;
			statusMessages.addElement(currentStatus);
			messageText.append(currentStatus[1]);
		}

		// 19 is the length of the "Honeycomb Status:  " prefix, so this length means no message
		// text was appended and the status line is cleared.
		if (messageText.length() == 19) {
			showStatus("");
		} else {
			showStatus(messageText.toString());
		}
	}



	/**
	 * Adds a Node to the tracked nodes.
	 *
	 * @param leaf The Node object to track
	 */
	public void addTrackedCell(Node leaf) {
		// Tracked and modified lists are locked on themselves wherever this class changes or
		// copies them.
		synchronized (treeMapPanel.trackedNodes) {
			treeMapPanel.trackedNodes.addElement(leaf);
		}
	}


	/**
	 * Removes a Node from the tracked nodes.
	 * 
	 * @param leaf The Node object to be removed as tracked
	 */
	public void removeTrackedCell(Node leaf) {
		synchronized (treeMapPanel.trackedNodes) {
			treeMapPanel.trackedNodes.removeElement(leaf);
		}
	}


	/**
	 *  Marks the computed attributes as needing recomputation
	 */
	synchronized public void resetComputationalAttributes() {
		computedAttributesDirty = true;
	}


	/**
	 *  Redraws the cells when a cell image is in use
	 */
	public void imageStripUpdated() {
		// Redraws only when a cell image is set and the applet is running.
		if (blackboard.get("CELL_IMAGE") != null && running) {
			try {
				treeMapPanel.recomputeCells();
				treeMapPanel.repaint();
			} catch (Exception x) {}
		}
	}


	/**
	 *  Redraws the treemap after a filter change
	 *
	 *@param  force  relayout even if no redraw filter matches
	 */
	public void redrawTreemap(boolean force) {
		try {
			int redrawLevel = 0;

			// With tm.redrawFilters set, a call without force returns unless a filter whose
			// appletID.SAEname is listed is present. force, or an unset list, always redraws.
			if (!force && redrawFilterNames != null) {
				if ((redrawLevel = findRedrawFilterLevel()) == 0) {
					return;
				}
			}

			resetComputationalAttributes();
			notifyComputationalChange(true);

			// Level 2, a match in the filter table, relays out the treemap. Matches in the
			// transparency or indicator tables only recompute cells.
			if (force || redrawFilterNames == null || redrawLevel == 2) {
				GroupNode rootGroup = generateTreemap(getSize());

				treeMapPanel.zoomToGroup(rootGroup);
			} else {
				treeMapPanel.recomputeCells();
			}

			sendPOmessage(new HCUpdateMessage(this, treeMapPanel.currentRoot.leafCount, treeMap.nodes.length));
			treeMapPanel.repaint();
		} catch (Exception x) {
			System.err.println("ERROR: applying filter: " + x);
		}
	}



	/**
	 *  Gets the leafArray attribute of the FieldApplet object
	 *
	 *@return    The leafArray value
	 */
	public NodeInterface[] getLeafArray() {
		return treeMap.nodes;
	}



	/**
	 *  Gets the visibleLeaves attribute of the FieldApplet object
	 *
	 *@return    The visibleLeaves value
	 */
	public FastVector getVisibleLeaves() {
		return treeMap.sortedNodes;
	}


	/**
	 *  Gets the root attribute of the FieldApplet object
	 *
	 *@return    The root value
	 */
	public NodeInterface getRoot() {
		return treeMap.rootGroup;
	}


	/**
	 *  Gets the displayRoot attribute of the FieldApplet object
	 *
	 *@return    The displayRoot value
	 */
	public NodeInterface getDisplayRoot() {
		return (treeMapPanel != null) ? treeMapPanel.currentRoot : null;
	}


	/**
	 *  Gets the zoomRoot attribute of the FieldApplet object
	 *
	 *@return    The zoomRoot value
	 */
	public NodeInterface getZoomRoot() {
		return (treeMapPanel != null) ? treeMapPanel.zoomTarget : null;
	}


	/**
	 *  Gets the groupColorRange attribute of the FieldApplet object
	 *
	 *@return    The groupColorRange value
	 */
	public double[] getGroupColorRange() {
		// Aggregation 0 takes the range stored on the display root; other modes take the treemap's
		// original group range.
		if (treeMap.colorAggregation == 0) {
			return (double[]) getDisplayRoot().getData("_GP_COLOR_RANGE_");
		} else {
			return treeMap.getGroupColOrig();
		}
	}


	/**
	 * Gets the colorRange attribute of the FieldApplet object
	 * 
	 * @param groupColor
	 *            use the display root's range
	 * @return The colorRange value
	 */
	public double[] getColorRange(boolean groupColor) {
		// Group coloring with aggregation uses the statistics of the painter's depth level.
		if (treeMapPanel.painter.coloredByGroup && (treeMap.colorAggregation != 0)) {
			return (double[]) treeMap.levelStats.elementAt(treeMapPanel.painter.depth);
		} else if (groupColor) {
			return (double[]) getDisplayRoot().getData("_COLOR_RANGE_");
		} else {
			return treeMap.getColOrig();
		}
	}


	/**
	 *  Gets the minMaxRanges attribute of the FieldApplet object
	 *
	 *@param  name  the attribute name
	 *@return       The minMaxRanges value
	 */
	public double[] getMinMaxRanges(String name) {
		return treeMap.getMinMaxRanges(name);
	}



	/**
	 *  Gets the currentNode attribute of the FieldApplet object
	 *
	 *@return    The currentNode value
	 */
	public NodeInterface getCurrentNode() {
		return treeMapPanel.hoverNode;
	}


	/**
	 *  Gets the previousNode attribute of the FieldApplet object
	 *
	 *@return    The previousNode value
	 */
	public NodeInterface getPreviousNode() {
		return treeMapPanel.selectedNode;
	}


	/**
	 *  Gets the param attribute of the FieldApplet object
	 *
	 *@param  name  the setting key
	 *@return       The param value
	 */
	public Object getParam(Object name) {
		return settings.get(name);
	}


	/**
	 *  Gets the appletParameter attribute of the FieldApplet object
	 *
	 *@param  name  the parameter name
	 *@return       The appletParameter value
	 */
	public String getAppletParameter(String name) {
		return getParameter(name);
	}



	/**
	 *  Gets the valueNames attribute of the FieldApplet object
	 *
	 *@return    The valueNames value
	 */
	public String[] getValueNames() {
		// Type codes 0 (NUMBER) and 2 (COMPUTATIONAL_ATTRIB).
		int struct[] = new int[]{
				0,
				2
		};
		return treeMap.getDataTypeNames(null, struct);
	}



	/**
	 *  Gets the optionalNames attribute of the FieldApplet object
	 *
	 *@return    The optionalNames value
	 */
	public String[] getOptionalNames() {
		// Type codes 1 (DATE), 3 (TEXT) and 4 (IMAGE).
		int struct[] = new int[]{
				1,
				3,
				4
		};
		return treeMap.getDataTypeNames(null, struct);
	}

	/**
	 * The method getModifiableAttributes() is called to get a list of Attributes that
	 * a filter can be applied on.
	 * 
	 * @return String array The array with the list of Modifiable Attributes.
	 */

	public String[] getModifiableAttributes() {
		// Type codes 0 (NUMBER), 3 (TEXT) and 1 (DATE).
		int struct[] = new int[]{
				0,
				3,
				1
		};
		return treeMap.getDataTypeNames(null, struct);
	}

	/**
	 *  Gets the trackedLeaves attribute of the FieldApplet object
	 *
	 *@return    The trackedLeaves value
	 */
	public NodeInterface[] getTrackedLeaves() {
		NodeInterface[] tracked = null;

		// The copy is taken under the list's lock, so the caller gets a snapshot.
		synchronized (treeMapPanel.trackedNodes) {
			tracked = new NodeInterface[treeMapPanel.trackedNodes.size()];
			treeMapPanel.trackedNodes.copyInto(tracked);
		}
		return tracked;
	}


	/**
	 *  Gets the modifiedLeaves attribute of the FieldApplet object
	 *
	 *@return    The modifiedLeaves value
	 */
	public NodeInterface[] getModifiedLeaves() {
		NodeInterface[] modified = null;

		synchronized (treeMapPanel.modifiedNodes) {
			modified = new NodeInterface[treeMapPanel.modifiedNodes.size()];
			treeMapPanel.modifiedNodes.copyInto(modified);
		}
		return modified;
	}



	/**
	 *  Gets the nodeImagePath attribute of the FieldApplet object
	 *
	 *@param  index  the frame index
	 *@return        The nodeImagePath value
	 */
	public String getNodeImagePath(Integer index) {
		// null until an image strip exists.
		ImageStrip strip = (ImageStrip) settings.get(Statics.MO_IMG_STRIP);

		return (strip == null) ? null : strip.getFrameName(index.intValue());
	}


	/**
	 *Given the name of an attribute, get an index that can be used
	 * 
	 * @param name The attribute to find
	 * 
	 * @return int the Honeycomb index of the attribute
	 */
	public int getValueIndex(String name) {
		return treeMap.getDataValueIndex(name, null);
	}


	/**
	 *Given a attribute get back a DataTypeInterface
	 * 
	 * @param name Attribute name who's data is requested
	 * 
	 * @return DataTypeInterface The data type of the attribute
	 */
	public DataTypeInterface getDataType(String name) {
		return getDataType(name, null);
	}


	/**
	 *  Gets the dataType attribute of the FieldApplet object
	 *
	 *@param  name        the attribute name
	 *@param  parseResed  passed on to the treemap data
	 *@return             The dataType value
	 */
	public DataTypeInterface getDataType(String name, String parseResed) {
		return treeMap.getDataType(name, parseResed);
	}



	/**
	 *  Runs an active menu action, loading its class on first use
	 *
	 *@param  cmd               class name and command separated at parsePoint
	 *@param  parsePoint        index of the separator
	 *@param  args              the action arguments
	 *@param  leaf              the node the menu was opened on
	 *@param  parent            its group
	 *@return                   the action's result
	 *@exception  ParseException  if the action class can't be loaded
	 */
	public String handleActiveMenuAction(String cmd, int parsePoint, String[] args, Node leaf, GroupNode parent) throws ParseException {
		// "Mail:send" with parsePoint 4 gives class fenrevel.Mail and command "send". Each class
		// is created once and cached in settings under its name.
		String classname = cmd.substring(0, parsePoint);
		String command = cmd.substring(parsePoint + 1);
		ActiveMenuAction module = (ActiveMenuAction) settings.get(classname);

		if (module == null) {
			try {
				module = (ActiveMenuAction) Class.forName("fenrevel." + classname).newInstance();
				settings.put(classname, module);
			} catch (Exception x) {
				throw new ParseException("can't load class: " + classname, 0);
			}
		}
		return module.apply(command, args, this);
	}


	public String accessJSObject(String arg) {
		JSObject jWin = JSObject.getWindow(this);
		JSObject jDoc = (JSObject) jWin.getMember("document");
		JSObject jLoc = (JSObject) jDoc.getMember("location");

		// The argument is evaluated as page script exactly as given. The result text is returned,
		// or null.
		Object result = jWin.eval(arg);

		if (Statics.INSTRUMENT) {
			System.out.println("accessJSObject: " + arg + " returned: " + result);
		}
		return (result == null) ? null : result.toString();
	}


	public void callJSObject(String arg) {
		JSObject jWin = JSObject.getWindow(this);
		JSObject jDoc = (JSObject) jWin.getMember("document");
		JSObject jLoc = (JSObject) jDoc.getMember("location");

		// The name gets "();" appended, so "onReady" calls onReady().
		arg += "();";

		if (Statics.INSTRUMENT) {
			System.out.println("callJSObject: calling win.eval: " + arg);
		}
		jWin.eval(arg);
	}


	@Override
	public void init() {
		// The subscription manager needs hcComponent, so both are created before anything else.
		hcComponent = new HCComponent();
		subscriptionmanager = new SubscriptionManager(hcComponent, this);
		hcComponent.addDisabledEvent(65537);

		// try to see if applet dim size can be overridden with params
		if (Statics.INSTRUMENT) {
			System.out.println("getSize() returns: " + getSize());
		}
		int w = -1;
		int h = -1;

		String w_str = getParameter("applet.width");

		// applet.width and applet.height must both be positive to override the size. A non-number
		// throws NumberFormatException out of init.
		if (w_str != null) {
			w = Integer.parseInt(w_str);
		}

		String h_str = getParameter("applet.height");

		if (h_str != null) {
			h = Integer.parseInt(h_str);
		}

		if (w > 0 && h > 0) {
			System.out.println("Using applet dim from params: applet.width = " + w + " applet.height = " + h);
			appletDim = new Dimension(w, h);
			dimFromParams = true;
		}

		if (appletDim == null) {
			appletDim = getSize();
		}

		System.out.println("Honeycomb build version: 5-10-0003");
		System.out.println("Honeycomb build date and time : 11/09/12 13:15 PM");
		if (Statics.INSTRUMENT) {
			System.out.println("FieldApplet.init: applet_dim w = " + appletDim.width + " h = " + appletDim.height);
		}
		String tmpGroup = getParameter("applet.group");

		if (tmpGroup != null) {
			group = tmpGroup;
		}

		// for JavaScript Object references:
		// param applet.group=JSObject.<expression evaluated in the page>
		final String jsObjRef = "JSObject";
		// A group written as JSObject.<expr> is replaced by the value of <expr> evaluated in the
		// page. A null result falls back to the default group.
		if (group.startsWith(jsObjRef + ".")) {
			System.out.println("*** found JSObject applet group");
			int tmp = group.indexOf(".") + 1;
			String objStr = group.substring(tmp);
			String gval = accessJSObject(objStr);

			if (gval == null) {
				group = "$#*!";
				System.out.println("Warning: JSObject ref for applet.group was null; resetting to default");
			} else {
				group = gval;
				System.out.println("Notice: using JSObject ref for applet.group: " + group);
			}

		}
		hcVersion = VersionManager.parseVersion(getParameter("HCVersion"));

		String applet_name = getParameter("loader.applet_name");

		if (applet_name == null) {
			applet_name = "Field Applet";
		}
		System.out.println(applet_name + ": parsing parameters for v" + VersionManager.versionToString(hcVersion) + " spec");

		try {
			initTreeMap();

			if (treeMapPanel.currentRoot != null) {
				sendPOmessage(new HCUpdateMessage(this, treeMapPanel.currentRoot.leafCount, treeMap.nodes.length));
			}
		} catch (Exception x) {
			System.err.println("\n\n--- Cannot start Honeycomb due to errors ---");
		}
		// Later resizes reread mouse-over parameters only when the applet grows past this width.
		firstResize = false;
		lastResizeWidth = appletDim.width;
	}


	/**
	 *  Gets the running attribute of the FieldApplet object
	 *
	 *@return    The running value
	 */
	public boolean running() {
		return running;
	}


	@Override
	public void start() {
		System.out.println("FieldApplet start: " + this);

		try {
			// Waits for the images loaded under id 1, then removes the cached ones from the
			// tracker so later waits on id 1 don't include them.
			mediaTracker.waitForID(1);
			for (Enumeration e = imageCache.keys(); e.hasMoreElements(); ) {
				Image image = (Image) imageCache.get(e.nextElement());

				mediaTracker.removeImage(image, 1);
			}
		} catch (InterruptedException x) {}

		if (!running) {
			treeMapPanel.resume();
		}
		running = true;
		treeMapPanel.repaint();

		// Messages for the group are received only between start and stop.
		PostOffice.subscribe(FieldApplet.this, subscriptionId, group);
	}


	@Override
	public void stop() {
		running = false;
		treeMapPanel.pause();
		flushImages();
		PostOffice.unsubscribe(FieldApplet.this);
	}


	@Override
	public void destroy() {
		// Releases images, strip, treemap data, canvas and settings. The applet can't be started
		// again afterwards.
		running = false;

		if (imageCache != null) {
			imageCache.clear();
		}

		ImageStrip strip = (ImageStrip) settings.get(Statics.MO_IMG_STRIP);

		if (strip != null) {
			strip.reset();
		}
		if (treeMap != null) {
			treeMap.destroy();
		}
		if (treeMapPanel != null) {
			treeMapPanel.reset();
		}
		if (settings != null) {
			settings.clear();
		}

		treeMapPanel = null;
		loader = null;
		treeMap = null;
		settings = null;

		removeAll();
		System.runFinalization();
		System.gc();

		System.out.println("FieldApplet destroyed: " + this);

	}

	/**
	 *  Does nothing; the treemap panel paints itself.
	 *
	 *@param  g  the graphics context
	 */
	@Override
	public void paint(Graphics g) {}


	/**
	 *  Does nothing; the treemap panel paints itself.
	 *
	 *@param  g  the graphics context
	 */
	@Override
	public void update(Graphics g) {}


	/**
	 * Returns true only for a new non-null group; the caller must redraw.
	 */
	protected boolean changeGroup(String newGroup) {
		boolean needsUpdate = false;

		if (newGroup != null && !newGroup.equals(settings.get(Statics.CURRENT_GROUP))) {
			settings.put(Statics.CURRENT_GROUP, newGroup);
			treeMapPanel.clearZoomHistory();
			resetComputationalAttributes();
			needsUpdate = true;
		}
		return needsUpdate;
	}


	protected boolean changeSize(String newSize) throws Exception {
		boolean needsUpdate = false;

		// Returns true only for a new non-null size spec; the caller must redraw.
		if (newSize != null && !newSize.equals(settings.get(Statics.CURRENT_SIZE))) {
			parseSizeOption(newSize);
			resetComputationalAttributes();
			needsUpdate = true;
		}
		return needsUpdate;
	}



	protected boolean changeColor(String newColor) throws Exception {
		boolean needsUpdate = false;

		// The color objects are updated at once; the caller still has to redraw.
		if (newColor != null && !newColor.equals(settings.get(Statics.CURRENT_COLOR))) {
			parseColorOption(newColor, false, false, false, false, null);
			treeMap.setNewColorData(settings);
			needsUpdate = true;
		}
		return needsUpdate;
	}



	protected boolean changeColorRange(NodeColorRange colorSpec) throws Exception {
		boolean needsUpdate = false;

		if (colorSpec != null && !colorSpec.equals(settings.get(Statics.CURRENT_COLOR))) {
			parseColorOption(colorSpec.toSpecString(), colorSpec.isOriginal(), colorSpec.isAutoColor(), colorSpec.isRelative(), colorSpec.isStdevUsed(), colorSpec.getAttribute());
			treeMap.setNewColorData(settings);
			needsUpdate = true;
		}
		return needsUpdate;
	}



	protected boolean changeCellText(String text) throws Exception {
		boolean needsUpdate = true;
		Object currentText = settings.get(Statics.CELL_TEXT_LAYOUTS);

		// Only the case where both values are null counts as unchanged. Any other call reparses
		// the text and returns true, even when the text equals the current one.
		if (currentText == null && currentText == text) {
			needsUpdate = false;
		} else if (text == null || text.trim().length() == 0) {
			settings.put(Statics.CELL_TEXT_LAYOUTS, null);
		} else {
			parseCellText(text);
		}
		return needsUpdate;
	}



	/**
	 * Builds a message for the filter type and stores it in the matching table. "popupnotes" adds,
	 * replaces or removes a note rule. Unknown types and messages that can't be built change
	 * nothing.
	 */
	protected boolean applyFilter(String filterType, FilterDef filter) {
		boolean needsUpdate = false;

		String xmlFilterType = filterType;
		FilterMessage filterMessage = FilterMessageFactory.createMessage(filterType, filter, this);

		if (filterMessage != null) {
			if ("filter".equals(xmlFilterType)) {
				needsUpdate = updateFilterGroup(
						"filter",
						filterMessage,
						((FastHashtable) settings.get(Statics.FILTERS)));
			} else if ("indicator".equals(xmlFilterType)) {
				needsUpdate = updateFilterGroup(
						"indicator",
						filterMessage,
						((FastHashtable) settings.get(Statics.INDICATORS)));
			} else if ("transparency".equals(xmlFilterType)) {
				needsUpdate = updateFilterGroup(
						"transparency",
						filterMessage,
						(FastHashtable) settings.get(Statics.TRANSPARENCY_FILTERS));
			} else if ("popupnotes".equals(xmlFilterType)) {
				needsUpdate = true;
				PopupNoteMessage mess = (PopupNoteMessage) filterMessage;
				FastVector labelList = (FastVector) settings.get(Statics.POPUP_NOTES);
				LabelRule newLabel = new LabelRule(mess.id, mess.appletID + mess.SAEname, (FilterInterface) mess.filterObject, mess.item);

				if (newLabel.filter != null) {
					newLabel.filter.setEnumerationValues(this);
					String[] attrName = newLabel.filter.getCompareValues();
					if (attrName == null) {
						newLabel.indices = null;
					} else {
						newLabel.indices = new int[attrName.length];
						for (int i = 0; i < attrName.length; i++) {
							DataType dType = treeMap.getDataType(attrName[i], null);
							// -1 marks a compare attribute that has no data type.
							newLabel.indices[i] = (dType == null) ? -1 : dType.storeIndex;
						}
					}

				}// end if newLabel null
				for (int i = 0; i < labelList.size(); i++) {
					// A note with the same id and key replaces the stored one, or removes it when
					// its filter is null. newLabel is then cleared so it isn't added again below.
					if (((LabelRule) labelList.elementAt(i)).id == newLabel.id && ((LabelRule) labelList.elementAt(i)).key.equals(newLabel.key)) {
						if (newLabel.filter == null) {
							labelList.removeElementAt(i--);
						} else {
							labelList.setElementAt(newLabel, i);
						}
						newLabel = null;
						break;
					}
				}
				if (newLabel != null && newLabel.filter != null) {
					labelList.addElement(newLabel);
				}
			}
		}
		if (needsUpdate) {
			// the filters are reprocessed on the next update
			resetComputationalAttributes();
		}

		return needsUpdate;
	}


	protected boolean applyFilterGroup(String filterType, FilterGroup filter) {
		boolean needsUpdate = false;

		String xmlFilterType = filterType;
		FilterMessage filterMessage = FilterMessageFactory.createMessage(filterType, filter, this);

		if (filterMessage != null) {
			if ("filter".equals(xmlFilterType)) {
				needsUpdate = updateFilterGroup(
						"filter",
						filterMessage,
						((FastHashtable) settings.get(Statics.FILTERS)));
			} else if ("indicator".equals(xmlFilterType)) {
				if (filterMessage != null) {
					needsUpdate = updateFilterGroup(
							"indicator",
							filterMessage,
							((FastHashtable) settings.get(Statics.INDICATORS)));
				}
			} else if ("transparency".equals(xmlFilterType)) {
				if (filterMessage != null) {
					needsUpdate = updateFilterGroup(
							"transparency",
							filterMessage,
							(FastHashtable) settings.get(Statics.TRANSPARENCY_FILTERS));
				}
			}
		}

		if (needsUpdate) {
			// the filters are reprocessed on the next update
			resetComputationalAttributes();
		}

		return needsUpdate;
	}


	/**
	 * Returns null for an unknown type.
	 */
	protected FastHashtable getFilterTable(String filterType) {
		String xmlFilterType = filterType;
		FastHashtable filters = null;

		if ("filter".equals(xmlFilterType)) {
			filters = (FastHashtable) settings.get(Statics.FILTERS);
		} else if ("indicator".equals(xmlFilterType)) {
			filters = (FastHashtable) settings.get(Statics.INDICATORS);
		} else if ("transparency".equals(xmlFilterType)) {
			filters = (FastHashtable) settings.get(Statics.TRANSPARENCY_FILTERS);
		}

		return filters;
	}


	protected void updateTreemap(boolean relayout) {
		try {
			GroupNode rootGroup;

			notifyComputationalChange(false);
			// A relayout regenerates the whole treemap; otherwise only cell drawing is recomputed.
			if (relayout) {
				rootGroup = generateTreemap(getSize());
				treeMapPanel.zoomToGroup(rootGroup);
			} else {
				treeMapPanel.recomputeCells();
			}

			sendPOmessage(new HCUpdateMessage(this, treeMapPanel.currentRoot.leafCount, treeMap.nodes.length));
			treeMapPanel.repaint();
		} catch (Exception x) {
			System.err.println("ERROR in updateTreemap in " + this + ": " + x);
			x.printStackTrace();
		}
	}

	public void applyControlSpec(String controlSpec) {
		// The handler is created on first use and kept for all later calls.
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.applyControlSpec(controlSpec);

	}


	// This method returns an array of enumeration values given an attribute name and an optional table of constraints for the enumeration values.
	public String[] getEnumerations(String attrName, HashMap constraints) {
		// constraints maps an attribute name to an ArrayList of allowed values. A node counts only
		// if its value is in the list for every constraint attribute. Null constraints return all
		// enumerations. The result is sorted case-insensitively without duplicates.
		if (DEBUG) {
			System.out.println("getEnumerations: attr=" + attrName + " constraints.size=" + (constraints == null ? 0 : constraints.size()));
		}

		DataTypeInterface dataType = this.getDataType(attrName);
		if (dataType == null || !dataType.isEnumerated()) {
			return null;
		}
		if (constraints == null) {
			return dataType.getEnumerations();
		}
		FastHashtable table = new FastHashtable(5);
		int ix = 0;
		Node[] nodes = treeMap.nodes;
		boolean Valid = true;
		for (int i = 0; i < nodes.length; ++i) {
			Node currNode = nodes[i];
			Object str = currNode.getData(attrName);

			// Perform the filtering against the constraints hashmap
			Set constraintSet = constraints.entrySet();
			Iterator it = constraintSet.iterator();

			while (it.hasNext()) {
				Map.Entry constraint = (Map.Entry) it.next();
				String filterAttrName = (String) constraint.getKey();
				ArrayList values = (ArrayList) constraint.getValue();

				if (!values.contains(currNode.getData(filterAttrName))) {
					Valid = false;
				}
			}
			// Valid is reset after each node that isn't added, so one failing node doesn't exclude
			// the next.
			if ((str != null) && !table.containsKey(str) && Valid) {
				table.put(str, new Integer(ix++));
			} else {
				Valid = true;
			}
		}
		String[] outputArray = new String[table.size()];
		Enumeration e = table.keys();
		for (int i = 0; ((i < outputArray.length) && (e.hasMoreElements())); i++) {
			outputArray[i] = (String) e.nextElement();
		}

		Arrays.sort(outputArray, String.CASE_INSENSITIVE_ORDER);

		return outputArray;
	}

	// This method returns an array of enumeration values given an attribute name. This only returns enumeration values for the nodes that are currently on the screen and visible.
	public String[] getVisibleEnumerations(String attrName) {
		DataTypeInterface dataType = this.getDataType(attrName);
		if (dataType == null || !dataType.isEnumerated()) {
			return null;
		}
		// When every node is in sortedNodes, the full enumeration list is returned directly.
		if (treeMap.nodes.length == treeMap.sortedNodes.size()) {
			return dataType.getEnumerations();
		}
		FastHashtable table = new FastHashtable(5);
		int ix = 0;
		for (int i = 0; i < treeMap.sortedNodes.size(); ++i) {
			Node currNode = (Node) treeMap.sortedNodes.elementAt(i);
			Object str = currNode.getData(attrName);
			if ((str != null) && !table.containsKey(str)) {
				table.put(str, new Integer(ix++));
			}
		}
		String[] outputArray = new String[table.size()];
		Enumeration e = table.keys();

		for (int i = 0; ((i < outputArray.length) && (e.hasMoreElements())); i++) {
			outputArray[i] = (String) e.nextElement();
		}

		Arrays.sort(outputArray, String.CASE_INSENSITIVE_ORDER);
		return outputArray;
	}


	// Returns the enumeration values of an attribute as a JSON string.
	public String getEnumerations(String attrName) {
		// Gives for example {"attribute":["Region"],"enumerations":["East","West"]}. Quotes and
		// backslashes in values are escaped; the name is written as is.
		DataTypeInterface dataType = this.getDataType(attrName);
		if (dataType == null || !dataType.isEnumerated()) {
			return null;
		}
		StringBuilder s = new StringBuilder();
		String[] allVals = (String[]) dataType.getEnumerations();

		for (int i = 0; i < allVals.length; i++) {
			s.append("\"");
			s.append(allVals[i].replace("\\", "\\\\").replace("\"", "\\\""));
			s.append("\"");
			if (i < (allVals.length - 1)) {
				s.append(",");
			}
		}

		StringBuilder jsonObjStrB = new StringBuilder();
		jsonObjStrB.append("{");
		jsonObjStrB.append("\"attribute\":[");
		jsonObjStrB.append("\"" + attrName + "\"");
		jsonObjStrB.append("],");
		jsonObjStrB.append("\"enumerations\":[");
		jsonObjStrB.append(s.toString());
		jsonObjStrB.append("]}");

		return jsonObjStrB.toString();
	}

	public void removeCelltext() {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.clearAll();
	}

	public void removeFilter(String attribute, String value) {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.removeEntry(attribute, value);
	}

	public void removeFilterGroup(String attribute) {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.clearEntries(attribute);
	}

	public void removeAllFilters() {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.reset();
	}

	public void removeIndicator(String attribute, String value) {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.removeIndicatorEntry(attribute, value);
	}

	public void removeIndicatorGroup(String attribute) {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.clearIndicatorGroup(attribute);
	}

	public void removeAllIndicators() {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.clearIndicators();
	}

	public void removeTransparencyFilter(String attribute, String value) {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.removeTransparencyEntry(attribute, value);
	}

	public void removeTransparencyFilterGroup(String attribute) {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.clearTransparencyGroup(attribute);
	}

	public void removeAllTransparencyFilters() {
		if (controlSpecs == null) {
			controlSpecs = new ControlSpecHandler(this);
		}
		controlSpecs.clearTransparencyFilters();
	}

	/**
	 * Renders the treemap at width x height into g. The applet is resized for rendering and back
	 * afterwards. g is disposed in every case, so a caller can't reuse it.
	 */
	public void exportSVG(Graphics2D g, int width, int height, boolean cellMode) {
		try {
			Dimension newDim = new Dimension(width, height);
			Dimension oldDim = getSize();
			String oldTextMode = (String) settings.get(Statics.CURRENT_CELL_TEXT);
			String textMode = oldTextMode;

			// Cell mode draws plain cells with gutter 1. The "dyn:t" text option is dropped only
			// when the size changes.
			if (cellMode) {
				settings.put(Statics.CELL_TYPE, new Integer(0));
				settings.put(Statics.CELL_GUTTER_SIZE, new Integer(1));

				// if cell mode, then we need to kill the dyn string otherwise applet might not finish
				if (oldTextMode != null && (oldDim.width != newDim.width || oldDim.height != newDim.height)
						&& oldTextMode.indexOf("dyn:t") != -1) {
					textMode = oldTextMode.replaceAll("dyn:t", "");
					parseCellText(textMode);
				}
			}
			// Check to make sure that the offscreen svg image
			// get's exported correctly
			if (oldDim != null && ((oldDim.width != newDim.width) || (oldDim.height != newDim.height))) {
				// First resize the applet, to the new image size
				resizeApplet(newDim.width, newDim.height);
				treeMapPanel.renderTo(g, null);

				// set back the global parms for celltype and gutter size
				if (cellMode) {
					// Cell type and gutter are restored from the page parameters tm.cell.type and
					// tm.cell.gutter.size, not from the values in effect before the export.
					putIntParam(true, Statics.CELL_TYPE, "tm.cell.type", 0, 0, 4);
					putIntParam(true, Statics.CELL_GUTTER_SIZE, "tm.cell.gutter.size", 1, 0, 3);

					if (oldTextMode != null && !oldTextMode.equals(textMode)) {
						parseCellText(oldTextMode);
					}

				}

				// put the applet back to the way it was
				resizeApplet(oldDim.width, oldDim.height);
			} else {
				// in this case the dim would be the same, but we may need
				// to redraw the vector file with different cell types & gutters
				if (cellMode) {
					// in order to do this we have to cause a composite repaint
					resizeApplet(oldDim.width + 1, oldDim.height + 1);
					// resizeApplet returns early for an unchanged size. The detour through a size
					// one pixel larger is what forces a full relayout with the new cell type and
					// gutter.
					resizeApplet(oldDim.width, oldDim.height);
					treeMapPanel.renderTo(g, null);

					// set back the global parms for celltype and gutter size
					putIntParam(true, Statics.CELL_TYPE, "tm.cell.type", 0, 0, 4);
					putIntParam(true, Statics.CELL_GUTTER_SIZE, "tm.cell.gutter.size", 1, 0, 3);

					// we've covered all the repaints in resizing for the flip; back
					// to where it was
					resizeApplet(oldDim.width + 1, oldDim.height + 1);
					// The same detour runs again so that the restored cell type and gutter are
					// laid out before returning.
					resizeApplet(oldDim.width, oldDim.height);
				} else {
					// in the case of a clean buffer, just render to the vector
					// graphic file
					treeMapPanel.renderTo(g, null);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (g != null) {
				g.dispose();
			}
			System.runFinalization();
			System.gc();
		}
	}


	/**
	 *  Posts a message to this applet's group.
	 *
	 *@param  message  the message to post
	 */
	public void sendPOmessage(HoneycombAppletMessage message) {
		// A null message is ignored.
		if (message != null) {
			PostOffice.post(message, group);
		}
	}


	/**
	 *  Receives a message and passes it on as a one-element array to
	 * receivePOmessages().
	 *
	 *@param  mess           the message
	 *@exception  Exception  never thrown by this implementation
	 */
	public void receivePOmessage(HoneycombAppletMessage mess) throws Exception {
		if (DEBUG) {
			System.out.println("message to " + this + ": " + mess);
		}
		// Wraps the single message in an array so one code path handles both forms.
		HoneycombAppletMessage[] messages = new HoneycombAppletMessage[1];

		messages[0] = mess;
		receivePOmessages(messages);
	}


	/**
	 *  Receives messages and updates the treemap accordingly.
	 *
	 *@param  messages  the messages
	 */
	public void receivePOmessages(HoneycombAppletMessage[] messages) {
		// All messages in the batch are applied to settings first. The treemap is then rebuilt
		// once: relaid out if any message set reload, otherwise only recomputed. An exception is
		// printed and the rest of the batch is dropped.
		try {
			boolean needsUpdate = false;
			boolean reload = false;

			for (int i = 0; i < messages.length; i++) {
				if (messages[i] instanceof ChangeCategoryMessage) {
					String newGroup = ((ChangeCategoryMessage) messages[i]).groupName;

					if (newGroup != null && !newGroup.equals(settings.get(
							Statics.CURRENT_GROUP))) {
						settings.put(Statics.CURRENT_GROUP,
								newGroup);
						needsUpdate = true;
						reload = true;
						treeMapPanel.clearZoomHistory();
						resetComputationalAttributes();

						// a linked control may ask for a color change with the group
						FastHashtable grpTable =
								(FastHashtable) settings.get
								(Statics.LINKED_GROUP_COLORS);
						// Every linked-group entry whose key equals the new group dispatches a
						// LinkedControlEvent. A stored color "Risk" gives the command
						// "LC_CMD:COLOR=Risk".
						Enumeration enum1 = grpTable.keys();
						int counter = 0;
						while (enum1.hasMoreElements()) {
							String keyGrp = (String) enum1.nextElement();

							if (keyGrp.equals(newGroup)) {
								if (Statics.INSTRUMENT) {
									System.out.println(
											"DEBUG: CHANGE_COLOR invoked...triggering Color Change");
								}
								String color = (String) grpTable.get(keyGrp);
								String linkedControlCMD =
										linkedControlCommand + ":" + "COLOR=" + color;
								this.linkedEvent =
										new LinkedControlEvent
										(hcComponent,
										262145,
										linkedControlCMD);
								if (Statics.INSTRUMENT) {
									System.out.println(
											"triggering linkedControlEvent via dispatchEvent...");
								}
								this.hcComponent.dispatchEvent(linkedEvent);
							}
							++counter;
						}

						if (DEBUG) {
							System.out.println("changed group to:" + newGroup);
						}
					}

					String newSize = ((ChangeCategoryMessage) messages[i]).sizeName;

					if (newSize != null && !newSize.equals(settings.get(
							Statics.CURRENT_SIZE))) {
						parseSizeOption(newSize);
						needsUpdate = true;
						reload = true;
						resetComputationalAttributes();
						if (DEBUG) {
							System.out.println("changed size to:" + newSize);
						}
					}

					String newColor = ((ChangeCategoryMessage) messages[i]).colorName;

					if (newColor != null) {
						// Bit 4 of the message code selects the cell color and bit 0x10 selects
						// the group color. When both are set, only the cell color branch runs.
						if ((messages[i].messageCode & 4) != 0
								&& !newColor.equals(settings.get(
								Statics.CURRENT_COLOR))) {
							needsUpdate = true;
							if (Statics.INSTRUMENT_LEVEL2) {
								System.out.println(
										"DEBUG: CHANGE_COLOR invoked...");
								((ChangeCategoryMessage) messages[i]).dumpMessage();
							}
							parseColorOption(newColor, false,
									((ChangeCategoryMessage) messages[i]).colorblind,
									((ChangeCategoryMessage) messages[i]).m_enum,
									((ChangeCategoryMessage) messages[i]).override,
									((ChangeCategoryMessage) messages[i]).color_pts);
							treeMap.setNewColorData(settings);
							if (DEBUG) {
								System.out.println(
										"changed color to:" + newColor);
							}
						} else if ((messages[i].messageCode
								& 0x10) != 0
								&& !newColor.equals(settings.get
								(Statics.CURRENT_GROUP_COLOR))) {
							needsUpdate = true;
							parseColorOption(newColor, true,
									((ChangeCategoryMessage) messages[i]).colorblind,
									((ChangeCategoryMessage) messages[i]).m_enum,
									((ChangeCategoryMessage) messages[i]).override,
									((ChangeCategoryMessage) messages[i]).color_pts);
							treeMap.setNewColorData(settings);
							if (DEBUG) {
								System.out.println(
										"changed group color to:" + newColor);
							}
						}
					}

					// Cell text is applied only when bit 8 is set. parseCellText runs even if the
					// text equals the current setting, and its result decides needsUpdate.
					if ((messages[i].messageCode & 8) != 0) {
						String newCelltext = ((ChangeCategoryMessage) messages[i]).celltextName;

						if (newCelltext != null && !newCelltext.equals(settings.get
								(Statics.CURRENT_CELL_TEXT))) {
							settings.put(Statics.CURRENT_CELL_TEXT,
									newCelltext);
						}
						needsUpdate |= parseCellText(newCelltext);
						if (DEBUG) {
							System.out.println(
									"changed celltext to:" + newCelltext);
						}
					}
				} else if (messages[i] instanceof MenuActionMessage) {
					settings.put(Statics.ONE_CLICK_ACTION, ((MenuActionMessage) messages[i]).action);
					if (DEBUG) {
						System.out.println("changed one-click to:" + ((
								MenuActionMessage) messages[i]).action);
					}
				} else if (messages[i] instanceof MouseOverStateMessage) {
					// A true state selects MODE_NORMAL, false selects MODE_ALT.
					treeMapPanel.displayMode = ((MouseOverStateMessage) messages[i]).state ? HoneycombCanvas.MODE_NORMAL : HoneycombCanvas.MODE_ALT;
					if (DEBUG) {
						System.out.println("MouseOverActive state set to:" + treeMapPanel.displayMode);
					}
				} else if (messages[i] instanceof PopupNoteMessage) {
					needsUpdate = true;
					PopupNoteMessage mess = (PopupNoteMessage) messages[i];
					FastVector labelList = (FastVector) settings.get(
							Statics.POPUP_NOTES);

					LabelRule newLabel = new LabelRule(mess.id, mess.appletID + mess.SAEname, (FilterInterface) mess.filterObject, mess.item);

					if (newLabel.filter != null) {
						newLabel.filter.setEnumerationValues(this);
						String[] attrName = newLabel.filter.getCompareValues();
						if (attrName == null) {
							newLabel.indices = null;
						} else {
							newLabel.indices = new int[attrName.length];
							for (int j = 0; j < attrName.length; j++) {
								DataType dType = treeMap.getDataType(attrName[j], null);
								newLabel.indices[j] = (dType == null) ? -1 : dType.storeIndex;
							}
						}
					}

					for (int j = 0; j < labelList.size(); j++) {

						if (((LabelRule) labelList.elementAt(j)).id == newLabel.id && ((LabelRule) labelList.elementAt(j)).key.equals(newLabel.key)) {
							if (newLabel.filter == null) {
								labelList.removeElementAt(j--);
							} else {
								labelList.setElementAt(newLabel, j);
							}
							newLabel = null;
							break;
						}
					}

					if (newLabel != null && newLabel.filter != null) {
						labelList.addElement(newLabel);
					}

					if (DEBUG) {
						System.out.println("changed popup notes");
					}
				} else if (messages[i] instanceof SetIndicatorMessage) {
					needsUpdate |= updateFilterGroup(
							"indicator",
							(SetIndicatorMessage) messages[i],
							((FastHashtable) settings.get(Statics.INDICATORS)));
					if (DEBUG) {
						String info = ((FilterMessage) messages[i]).group;

						if (((FilterMessage) messages[i]).item != null) {
							info += "." + ((FilterMessage) messages[i]).item;
						}
						info += ": ";
						Object obj = (((FilterMessage) messages[i]).filterObject);

						if (obj instanceof BasicFilter[]) {
							for (int j = 0; j < ((BasicFilter[]) obj).length; j++) {
								info += ((BasicFilter[]) obj)[j] + " ; ";
							}
						}
						System.out.println("changed indicators for " + info);
					}
				} else if (messages[i] instanceof CategoryFilterMessage) {
					needsUpdate |= updateFilterGroup(
							"transparency",
							(CategoryFilterMessage) messages[i],
							((FastHashtable) settings.get(Statics.TRANSPARENCY_FILTERS)));
				} else if (messages[i] instanceof FilterMessage) {
					// This FilterMessage branch must stay after the indicator and transparency
					// branches. Those messages are passed where a FilterMessage is expected, so a
					// FilterMessage test placed earlier would take them as plain filters.
					needsUpdate |= updateFilterGroup(
							"filter",
							(FilterMessage) messages[i],
							((FastHashtable) settings.get(Statics.FILTERS)));
					reload = true;
					resetComputationalAttributes();
					if (DEBUG) {

						String info = ((FilterMessage) messages[i]).group;


						if (((FilterMessage) messages[i]).item != null) {
							info += "." + ((FilterMessage) messages[i]).item;
						}
						info += ": ";
						Object obj = (((FilterMessage) messages[i]).filterObject);

						if (obj instanceof FilterInterface[]) {
							for (int j = 0; j < ((FilterInterface[]) obj).length; j++) {
								info += ((FilterInterface[]) obj)[j] + " ; ";
							}
						}

						System.out.println("changed filters for " + info);
					}
				} else if (messages[i] instanceof BlackboardMessage) {
					Object[][] pairs = ((BlackboardMessage) messages[i]).data;

					try {
						if (DEBUG) {
							System.out.print("add to blackboard: ");
						}

						for (int j = 0; j < pairs.length; j++) {
							// Pairs are written in order, so a later pair with the same key
							// overwrites an earlier one. A malformed pair stops the loop, but the
							// blackboard message still forces a full reload.
							blackboard.put(pairs[j][0], pairs[j][1]);
							if (DEBUG) {
								System.out.print(
										pairs[j][0] + ":" + pairs[j][1] + ", ");
							}
						}
					} catch (Exception x1) {
						System.out.println("\nERROR: bad blackboard message");
					}
					resetComputationalAttributes();

					needsUpdate = true;
					reload = true;
				} else if (messages[i] instanceof TrackingMessage
						&& messages[i].getMessageCode() == -1879048192) {
					// b_all untracks every tracked cell; otherwise only the visible ones are
					// untracked.
					if (((TrackingMessage) messages[i]).b_all) {
						treeMapPanel.untrackAll();
					} else {
						treeMapPanel.untrackVisible();
					}
					needsUpdate = true;
				}
			}
			// On return the settings changed above stay in effect; only the redraw and the update
			// message are skipped.
			if (!needsUpdate) {
				return;
			}

			// While suppressUpdates is set by a "start_state" or "initial_state" call, settings
			// still change but nothing is redrawn or posted until a later setState clears the
			// flag.
			if (suppressUpdates) {
				return;
			}

			notifyComputationalChange(false);
			if (reload) {
				GroupNode rootGroup = generateTreemap(getSize());

				treeMapPanel.zoomToGroup(rootGroup);
			} else {
				treeMapPanel.recomputeCells();
			}

			sendPOmessage(new HCUpdateMessage(this, treeMapPanel.currentRoot.leafCount, treeMap.nodes.length));
			// Only the first message decides whether a second HCUpdateMessage tagged with its
			// SAEname is posted. Later filter messages in the same batch don't add one.
			if (messages[0] instanceof FilterMessage) {
				sendPOmessage(new HCUpdateMessage(messages[0].SAEname, this, treeMapPanel.currentRoot.leafCount, treeMap.nodes.length));
			}
			treeMapPanel.repaint();
		} catch (Exception x) {
			System.err.println("ERROR in receivePOmessage in " + this + ": " + x);
			x.printStackTrace();
		}
	}


	/**
	 * Returns the parameter value valid for targetVersion given the page's HCVersion. It gives
	 * null when the page's major version is older than the target's, and the raw parameter when
	 * the versions suffice. Otherwise it returns the value translated by the version parser. A
	 * missing parser class prints the upgrade notice and gives null.
	 */
	public static String parseVersion(int[] HCVersion, double targetVersion, String param, Object defaultParam, Applet applet) {
		// A target of 4 becomes "4.0" and 4.1 becomes "4.1" before parsing.
		String version = Double.toString(targetVersion);
		int[] tmp = VersionManager.parseVersion(version);
		String parsedHCVersion = VersionManager.versionToString(HCVersion);

		if (Statics.INSTRUMENT_LEVEL3) {
			System.out.println("HTMLver values ::" + HCVersion[0] + " " + HCVersion[1]);
			System.out.println("ver values ::" + tmp[0] + " " + tmp[1]);
		}

		if (HCVersion[0] < tmp[0]) {
			System.err.println("\n***************************\n\nYou need the parameter parser for older versions to view this Honeycomb correctly.\nPlease upgrade your webpage to meet newer specs, or contact Northwind Labs for assistance.\n\n***************************\n");
			return null;
		} else if (HCVersion[1] < tmp[1]) {
			if (VersionManager.meetsVersion(parsedHCVersion, version)) {
				return applet.getParameter(param);
			}

			// otherwise, run through parser
			try {
				return VersionManager.parseWithVersionParser(targetVersion, param, defaultParam, applet);
			} catch (Exception excp) {
				if (excp instanceof ClassNotFoundException) {
					System.err.println("\n***************************\n\nYou need the parameter parser for older versions to view this Honeycomb correctly.\nPlease upgrade your webpage to meet newer specs, or contact Northwind Labs for assistance.\n\n***************************\n");
				}
				return null;
			}
		}
		// ie., no adjustments needed, good to go
		else if (VersionManager.isAtLeast(HCVersion, targetVersion)) {
			return applet.getParameter(param);
		}
		// otherwise, run through parser
		else {
			try {
				return VersionManager.parseWithVersionParser(targetVersion, param, defaultParam, applet);
			} catch (Exception excp) {
				if (excp instanceof ClassNotFoundException) {
					System.err.println("\n***************************\n\nYou need the parameter parser for older versions to view this Honeycomb correctly.\nPlease upgrade your webpage to meet newer specs, or contact Northwind Labs for assistance.\n\n***************************\n");
				}
				return null;
			}
		}
	}


	/**
	 *  Given a String that specifies a URL relative to the main page, return a fully
	 * qualified URL object.
	 *
	 *@param  name  the relative URL
	 *@return       The URLString value
	 */
	public URL getURLString(String name) {
		try {
			// Relative to the page's document base; null on a malformed URL.
			return new URL(getDocumentBase(), name);
		} catch (MalformedURLException x) {
			System.err.println("ERROR: bad URL string: " + name);
			return null;
		}
	}


	/**
	 *  Handles post office events and the autocorrect dialog answers
	 *
	 *@param  evt  the event
	 *@return      whether the event was handled
	 */
	@Override
	public boolean handleEvent(Event evt) {
		// Post office messages are consumed here and their errors are dropped.
		if (evt instanceof MessageEvent) {
			try {
				receivePOmessage((HoneycombAppletMessage) evt.arg);
			} catch (Exception x) {}
			return true;
		} else if ("Ignore".equals(evt.arg)) {
			treeMapPanel.resetAutocorrect();
		} else if ("Autocorrect".equals(evt.arg)) {
			try {
				settings.put(Statics.AUTOGROUP_NAME, "AutoGroup");
				GroupDefinitionInterface gd = treeMap.groupDefinition;
				Macro macro = null;
				String macroString = getParameter("tm.macros");

				if (macroString != null) {
					macro = new Macro(macroString.trim());
				}
				gd.init(getParameter("tm.group.list").trim(), this, macro);
				GroupNode rootGroup = generateTreemap(getSize());
				treeMapPanel.zoomToGroup(rootGroup);
			} catch (Exception x) {
				System.err.println("ERROR: redrawing treemap with autogroups\n" + x);
			}
		}
		// The dialog answers still reach super.handleEvent.
		return super.handleEvent(evt);
	}


	/**
	 *  Opens a modal warning dialog
	 *
	 *@param  title    the text shown
	 *@param  url      passed to the dialog
	 *@param  field    passed to the dialog
	 *@param  valName  passed to the dialog
	 */
	public void PopupNotice(String title, String url, String field, String valName) {
		try {
			Frame dummyFrame = new Frame();
			// A null url is passed as a flag. The dialog opens 50 pixels right of and below the
			// applet's corner.
			Dialog dialog = new OptionDialog(dummyFrame, "Warning", true, title, url == null, this, url, field, valName);

			Point dialogPos = getLocationOnScreen();

			dialog.setLocation(dialogPos.x + 50, dialogPos.y + 50);
			dialog.show();
		} catch (Exception x) {
			System.err.println("ERROR: opening notice dialog: " + x);
		}
	}


	/**
	 *  Loads and caches an image relative to the document base
	 *
	 *@param  url  the image url
	 *@return      the image, or null
	 */
	public Image loadImage(String url) {
		return loadImage(url, 1, true);
	}


	/**
	 *  Loads an image relative to the document base
	 *
	 *@param  url      the image url
	 *@param  mediaID  media tracker id
	 *@param  doCache  whether to cache the image
	 *@return          the image, or null
	 */
	public Image loadImage(String url, int mediaID, boolean doCache) {
		if (url == null) {
			return null;
		}

		// The cache key is the URL text, so the same text returns the same image whatever mediaID
		// is given.
		Image img = (Image) imageCache.get(url);

		if (img != null) {
			return img;
		}

		try {
			if (Statics.INSTRUMENT) {
				System.out.println("calling getImage for target: " + url);
			}
			img = getImage(getDocumentBase(), url);
		} catch (Exception x) {
			System.err.println("ERROR: can't load image: " + url + " (" + x + ")");
			img = null;
		}
		if (img != null) {
			mediaTracker.addImage(img, mediaID);
			// checkID with true starts loading without waiting.
			mediaTracker.checkID(mediaID, true);
			if (doCache) {
				imageCache.put(url, img);
			}
		}
		return img;
	}


	/**
	 *  Creates an offscreen image and waits until it is ready
	 *
	 *@param  width   the width
	 *@param  height  the height
	 *@return         the image
	 */
	public Image makeImage(int width, int height) {
		Image image = createImage(width, height);

		mediaTracker.addImage(image, 1);
		mediaTracker.checkID(1);
		try {
			// Also waits for any other images still loading under id 1.
			mediaTracker.waitForID(1);
		} catch (InterruptedException x) {}
		mediaTracker.removeImage(image);
		return image;
	}


	private void flushImages() {
		for (Enumeration e = imageCache.elements(); e.hasMoreElements(); ) {
			((Image) e.nextElement()).flush();
		}
	}


	private boolean isMacOs() {
		String os = System.getProperty("os.name").toLowerCase();

		// For example, "Mac OS X" matches.
		return (os.indexOf("mac") >= 0);
	}


	/**
	 *  Adds one message per filter of mess to the list
	 *
	 *@param  filterType  "indicator", "transparency" or "filter"
	 *@param  result      the list to add to
	 *@param  mess        the message holding the filters
	 */
	private void addFilterMessages(String filterType, ObjectList result, FilterMessage mess) {
		// One message is made per non-null filter so each can be removed on its own. Transparency
		// messages always get the constant 50.
		FilterInterface[] filters = (FilterInterface[]) mess.filterObject;

		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null) {
				if (filterType.equalsIgnoreCase("indicator")) {
					result.addLast(new SetIndicatorMessage(
							filters[i], mess.group, mess.item, mess.multiSelectOp,
							((SetIndicatorMessage) mess).image, ((SetIndicatorMessage) mess).location, mess.appletID, mess.SAEname));
				} else if (filterType.equalsIgnoreCase("transparency")) {
					result.addLast(new CategoryFilterMessage(filters[i], mess.group,
							mess.item, 50, mess.appletID, mess.SAEname));
				} else if (filterType.equalsIgnoreCase("filter")) {
					result.addLast(new FilterMessage(
							filters[i], mess.group, mess.item,
							mess.multiSelectOp, mess.appletID, mess.SAEname));
				}
			}
		}
	}


	/**
	 *  Replaces the filters of the message's item within its group
	 *
	 *@param  filterType  "indicator", "transparency" or "filter"
	 *@param  message     the filter message
	 *@param  filters     the table of filter groups
	 *@return             whether anything changed
	 */
	synchronized private boolean updateFilterGroup(String filterType, FilterMessage message, FastHashtable filters) {
		// Within message.group, every stored message for the same item is removed first; two null
		// items count as equal. The new filters are then added. A null filterObject only removes
		// the item, and a new group is created only when filters are given. Returns whether
		// anything changed.
		boolean needsUpdate = false;
		ObjectList groupFilters = (ObjectList) filters.get(message.group);

		if (groupFilters == null && message.filterObject != null) {
			needsUpdate = true;
			groupFilters = new ObjectList();
			addFilterMessages(filterType, groupFilters, message);
			filters.put(message.group, groupFilters);
		} else if (groupFilters != null) {
			LinkedNode p = groupFilters.getHead();

			while (p != null) {
				FilterMessage mess = (FilterMessage) p.value;

				if (mess.item == message.item || mess.item != null && mess.item.equals(message.item)) {
					needsUpdate = true;
					groupFilters.remove(p);
				}
				p = p.next;
			}
			if (message != null && message.filterObject != null) {
				needsUpdate = true;
				addFilterMessages(filterType, groupFilters, message);
				filters.put(message.group, groupFilters);
			}
		}
		return needsUpdate;
	}


	/**
	 *  Picks the first font of the list that the system has
	 *
	 *@param  fontList  comma separated font names
	 *@return           the font name, SansSerif if none is available
	 */
	private String pickAvailableFont(String fontList) {
		if (fontList == null) {
			return "SansSerif";
		}

		FastStringTokenizer tok;
		// Names are tried in list order and compared case-insensitively; the system's spelling is
		// returned.
		String[] available = getToolkit().getFontList();

		System.out.print("available fonts: ");
		for (int i = 0; i < available.length; i++) {
			System.out.print(available[i] + ",");
		}
		System.out.print("\n");

		tok = new FastStringTokenizer(fontList, ",");
		while (tok.hasMoreTokens()) {
			String candidate = tok.nextToken().trim();

			for (int i = 0; i < available.length; i++) {
				if (candidate.equalsIgnoreCase(available[i])) {
					if (DEBUG) {
						System.out.println("best available font:" + available[i]);
					}
					return available[i];
				}
			}
		}
		return "SansSerif";
	}


	/**
	 *  Parses the options associated with the size parameter
	 *
	 *@param  size           the size specification
	 *@exception  Exception  not thrown; bad formatting is reported
	 */
	private void parseSizeOption(String size) throws Exception {
		// Options are reset to their defaults first, so one left out of the new spec doesn't keep
		// its old value.
		try {
			settings.put(Statics.SIZE_ORIG,
					settings.get(Statics.SIZE_ORIG_DEFAULT));

			settings.put(Statics.SIZE_ABS,
					settings.get(Statics.SIZE_ABS_DEFAULT));

			settings.put(Statics.SIZE_INVERT,
					settings.get(Statics.SIZE_INVERT_DEFAULT));

			settings.put(Statics.SIZE_RATIO, settings.get(
					Statics.SIZE_RATIO_DEFAULT));

			// A spec looks like "base^l^a^i^r2.5": l clears SIZE_ORIG, a sets absolute, i inverts,
			// r sets the ratio.
			FastStringTokenizer options = new FastStringTokenizer(size, "^");

			String base = options.nextToken().trim();

			while (options.hasMoreTokens()) {
				String nextParam = options.nextToken().trim();

				if (nextParam.charAt(0) == 'l') {
					settings.put(Statics.SIZE_ORIG, new Boolean(false));
				} else if (nextParam.charAt(0) == 'a') {
					settings.put(Statics.SIZE_ABS, new Boolean(true));
				} else if (nextParam.charAt(0) == 'i') {
					settings.put(Statics.SIZE_INVERT, new Boolean(true));
				} else if (nextParam.charAt(0) == 'r') {
					double value = Double.valueOf(nextParam.substring(1)).doubleValue();

					// The ratio is clamped to 0..9, so "r12" stores 9, though the default ratio
					// may be up to 50.
					if (value < 0) {
						value = 0;
					} else if (value > 9) {
						value = 9;
					}

					settings.put(Statics.SIZE_RATIO,
							new Double(value));
				}
			}
			settings.put(Statics.CURRENT_SIZE, size);
		} catch (Exception badFormatting) {
			// A bad spec is only reported. Options set before the error stay, and CURRENT_SIZE
			// keeps its old value.
			System.err.println("WARNING: Bad formatting in size parameter: " + size);
		}
	}

	/**
	 *  Parses the options associated with the color parameter
	 *
	 */
	private void parseColorOption(String color, boolean groupColor, boolean colorblind, boolean m_enum, boolean overrideColorRange, String param) throws Exception {
		String scaleParam = null;
		boolean invert = false;
		boolean reverse = false;

		try {
			// A group color without '^' is stored as a spec only, and CURRENT_GROUP_COLOR is
			// cleared.
			if (groupColor && color.indexOf('^') == -1) {
				settings.put(Statics.CURRENT_GROUP_COLOR_SPEC, color);
				settings.put(Statics.CURRENT_GROUP_COLOR, null);
			} else {
				// A spec looks like "base^Code^p<name>^r^i". Code is a class in package fenrevel;
				// p names a range parameter.
				FastStringTokenizer options = new FastStringTokenizer(color, "^");
				String base = options.nextToken().trim();
				String code = options.nextToken().trim();

				while (options.hasMoreTokens()) {
					String nextParam = options.nextToken().trim();

					if (nextParam.charAt(0) == 'p') {
						scaleParam = nextParam.substring(1);
					} else if (nextParam.charAt(0) == 'r') {
						reverse = true;
					} else if (nextParam.charAt(0) == 'i') {
						invert = true;
						if (groupColor) {
							System.out.println("ERROR: ^i is not a valid option for group colors: " + color);
						}
					}
				}
				if (!groupColor) {
					// invert and reverse apply only to cell colors.
					settings.put(Statics.COLOR_INVERT, new Boolean(invert));
					settings.put(Statics.COLOR_REVERSE, new Boolean(reverse));
				}
				// Color objects are cached under the full spec text, so a repeated spec reuses its
				// configured instance and range.
				NodeColorInterface newCode = (NodeColorInterface) settings.get("`$^@" + color);

				if (newCode == null) {
					newCode = (NodeColorInterface) Class.forName("fenrevel." + code).newInstance();
					String def;

					// Range lookup order: tm.color.range.<p> when ^p is given, otherwise the cell
					// or group default parameter, then the param argument. If none is set, an
					// exception is thrown.
					if (scaleParam == null && groupColor) {
						def = getParameter("tm.groupcolor.range.default");
					} else if (scaleParam == null && !groupColor) {
						def = getParameter("tm.color.range.default");
					} else {
						def = getParameter("tm.color.range." + scaleParam);
					}
					if (def == null) {
						def = param;
					}
					if (def == null) {
						if (scaleParam == null) {
							scaleParam = "default";
							if (groupColor) {
								throw new Exception("no tm.groupcolor.range.default definition");
							}
						}
						throw new Exception("no tm.color.range." + scaleParam + " definition");
					}
					newCode.init(color, def, (Color) settings.get(Statics.BG_COLOR), (Color) settings.get(Statics.NODATA_COLOR), m_enum);
					settings.put("`$^@" + color, newCode);
				}

				// override re-inits even a cached instance with the given range text.
				if (overrideColorRange) {
					newCode.init(color, param, (Color) settings.get(Statics.BG_COLOR), (Color) settings.get(Statics.NODATA_COLOR), m_enum);
				}
				newCode.setColorblind(colorblind);
				settings.put(groupColor ? Statics.CURRENT_GROUP_COLOR : Statics.CURRENT_COLOR, base);
				settings.put(groupColor ? Statics.CURRENT_GROUP_COLOR_SPEC : Statics.CURRENT_COLOR_SPEC, color);

			}
		} catch (Exception badFormatting) {
			// Every failure, including a spec without a second token, is rethrown with the spec
			// text.
			throw new Exception("ERROR: Bad formatting in color parameter: " + color + "\n" + badFormatting);
		}
	}

	/**
	 * Parses the options specified by the celltext parameter
	 * 
	 */
	private boolean parseCellText(String text) throws Exception {
		// Resets the dynamic text options, then turns the spec into one TextLayout per line stored
		// under CELL_TEXT_LAYOUTS. Returns false only when both the current layouts and text are
		// null. A null text clears the layouts and returns true.
		dynamicCellText = false;
		fontStyle = null;
		fontColor = null;
		textMode = "words";

		Object currentText = settings.get(Statics.CELL_TEXT_LAYOUTS);

		if (currentText == null && currentText == text) {
			return false;
		} else if (text == null) {
			settings.put(Statics.CELL_TEXT_LAYOUTS, null);
			return true;
		}

		int colon;
		int carrot;
		String title;
		Font temp;

		FastVector texts = new FastVector(5, 5);
		int lastPos = 0;
		int nextPos = 0;
		String hyphen = null;
		// the font spec carries over from line to line
		String font = (String) settings.get(Statics.CELL_TEXT_FONT);

		// Text without '{' or '`' is wrapped in braces, so "TITLE" is parsed as "{TITLE}".
		if (text.indexOf('{') == -1 && text.indexOf('`') == -1) {
			text = '{' + text + '}';
		}

		int textLen = text.length();
		TextLayout textLayout = null;

		while (nextPos < textLen) {
			// Lines are split on the two characters backslash and n as written in the parameter,
			// not on a newline character. lastPos then skips both characters.
			nextPos = text.indexOf("\\n", lastPos);
			if (nextPos == -1) {
				nextPos = text.length();
			}
			String token = text.substring(lastPos, nextPos);

			lastPos = nextPos + 2;
			// A line of the form fontSpec`title sets the font for this line and the following
			// ones. Without a backtick the previous font is reused.
			if ((colon = token.indexOf('`')) != -1) {
				String fontSpec = token.substring(0, colon);

				token = token.substring(colon + 1);
				carrot = fontSpec.indexOf(',');

				// dynamic text: dyn:t followed by <b|i|bi>, <c......|#......> or <words|chars> options
				if (fontSpec.startsWith("dyn:t")) {
					dynamicCellText = true;

					// i is 0, so settings1 is the whole lowercased spec, and the check below reads
					// the character right after "dyn:t".
					int i = 0;

					String settings1 = fontSpec.substring(i).trim().toLowerCase();
					fontSpec = fontSpec.substring(0, i);

					if (settings1.length() > 5) {
						if (settings1.indexOf('>') != -1) {
							if (settings1.charAt(5) == '<' && settings1.charAt(settings1.length() - 1) == '>') {
								boolean samp = true;
								int num = 0;

								// Consumes one <...> option per pass. "dyn:t<bi><cff0000><words>"
								// sets style "bi", color "#ff0000" and mode "words". The loop ends
								// when no bracketed option remains or an option is invalid.
								while (samp) {
									String t = settings1.substring(settings1.indexOf('<') + 1, settings1.indexOf('>'));

									if (settings1.substring(settings1.indexOf('<') + 1, settings1.indexOf('>')).length() == 1
											|| settings1.substring(settings1.indexOf('<') + 1, settings1.indexOf('>')).length() == 2) {
										if (t.equalsIgnoreCase("b") || t.equalsIgnoreCase("i") || t.equalsIgnoreCase("bi")) {
											fontStyle = t;
											settings1 = settings1.substring(settings1.indexOf('>') + 1, settings1.length());
										} else {
											System.out.println("ERROR: value provided for font style option in \"dyn\" is invalid: " + t);
											break;
										}

									} else if (settings1.substring(
											settings1.indexOf('<') + 1, settings1.indexOf('>')).length() == 7 && (t.startsWith("c") || t.startsWith("#"))) {
										fontColor = "#" + t.substring(1, 7);
										for (int k = 1; k < fontColor.length(); k++) {
											if (hexDigitValue(fontColor.charAt(k)) == -1) {
												System.out.println("ERROR: hex value provided for color option in \"dyn\" is invalid: " + t);
												fontColor = null;
												break;
											}
										}
										settings1 = settings1.substring(settings1.indexOf('>') + 1, settings1.length());
									} else if (settings1.substring(settings1.indexOf('<') + 1,
											settings1.indexOf('>')).length() == 5 &&
											(t.equalsIgnoreCase("words") || t.startsWith("chars"))) {
										textMode = t;
										settings1 = settings1.substring(settings1.indexOf('>') + 1, settings1.length());
									} else {
										System.err.println("ERROR: unknown font style or font color in \"dyn\" command: " + settings1);
										break;
									}
									samp = (settings1.length() < 3 || settings1.indexOf('<') == -1 || settings1.charAt(settings1.length() - 1) != '>') ? false : true;
									num++;
								}
							}
						}
					}
					// Dynamic text always uses the "gpfont" font and ignores any wrap option.
					fontSpec = "gpfont";
					carrot = -1;
				}

				// A comma splits the font name from its wrap option: "big,wrap:5-" gives font
				// "big" and option "wrap:5-".
				if (carrot != -1) {
					hyphen = fontSpec.substring(carrot + 1).trim().toLowerCase();
					fontSpec = fontSpec.substring(0, carrot);
				}

				// A spec starting with a comma keeps the previous font and changes only the wrap
				// option.
				if (carrot != 0) {
					font = fontSpec;
				}
			}
			String[] props = Statics.pullFont(font.trim(), token.trim());

			temp = (Font) settings.get(props[0]);
			title = props[1];

			// An unknown font falls back to the normal text font; the warning still names the
			// unknown one.
			if (temp == null) {
				System.err.println("WARNING: unknown font: " + font);
				temp = (Font) settings.get("text.font.normal");
			}
			textLayout = new TextLayout();
			textLayout.metrics = getFontMetrics(temp);
			textLayout.title = title;
			textLayout.font = temp;
			textLayout.rowCount = textLayout.metrics.getHeight();
			textLayout.lineHeight = textLayout.metrics.getAscent();
			textLayout.colCount = textLayout.metrics.stringWidth("...");
			textLayout.xPos = textLayout.metrics.stringWidth(" ");
			textLayout.yPos = textLayout.metrics.stringWidth("-");
			// "wrap:5-" sets visible and size 5, while "wrap:12" and "wrap:-1" both give 9. A
			// non-numeric size keeps the default. The wrap option isn't reset between lines, so it
			// carries over like the font.
			if (hyphen != null && hyphen.startsWith("wrap:")) {

				textLayout.visible = (hyphen.charAt(hyphen.length() - 1) == '-') ? true : false;
				hyphen = textLayout.visible ? hyphen.substring(5, hyphen.length() - 1) : hyphen.substring(5);
				try {
					textLayout.defaultFontSize = Integer.parseInt(hyphen);
					// -1 or anything larger means the largest allowed value
					if (textLayout.defaultFontSize == -1 || textLayout.defaultFontSize > 10 - 1) {
						textLayout.defaultFontSize = 10 - 1;
					}
				} catch (Exception ex) {
					// do nothing
				}
			}
			texts.addElement(textLayout);
		}
		// Replaces any earlier layouts.
		settings.put(Statics.CELL_TEXT_LAYOUTS, texts);
		return true;

	}

	// utility function that takes a hex letter and converts to int. returns -1 if fails
	static int hexDigitValue(char c) {

		// Maps 0-9 and a-f in either case to 0..15, so 'B' gives 11; any other character gives -1.
		int ret = -1;

		switch (c) {
		case '0':
			ret = 0;
			break;
		case '1':
			ret = 1;
			break;
		case '2':
			ret = 2;
			break;
		case '3':
			ret = 3;
			break;
		case '4':
			ret = 4;
			break;
		case '5':
			ret = 5;
			break;
		case '6':
			ret = 6;
			break;
		case '7':
			ret = 7;
			break;
		case '8':
			ret = 8;
			break;
		case '9':
			ret = 9;
			break;
		case 'a':
		case 'A':
			ret = 10;
			break;
		case 'b':
		case 'B':
			ret = 11;
			break;
		case 'c':
		case 'C':
			ret = 12;
			break;
		case 'd':
		case 'D':
			ret = 13;
			break;
		case 'e':
		case 'E':
			ret = 14;
			break;
		case 'f':
		case 'F':
			ret = 15;
			break;
		}
		return ret;
	}

	private synchronized void notifyComputationalChange(boolean allowGroupColor) {
		// Only a dirty state recomputes and posts a NotifyMessage, with option 3 when attributes
		// changed or group color is allowed, otherwise 1.
		if (computedAttributesDirty) {
			boolean changed = treeMap.setPreGenComputationalAttributes(this);
			int option = (changed | allowGroupColor) ? 3 : 1;

			HoneycombAppletMessage message = new NotifyMessage(null, option, this);

			sendPOmessage(message);
		}
		// Cleared in both cases.
		computedAttributesDirty = false;
	}

	private GroupNode generateTreemap(Dimension dim) throws Exception {
		// HCStateMessage 0 before and 1 after bracket the layout for listeners. The layout gets
		// the area: 800x600 passes 480000.
		sendPOmessage(new HCStateMessage(0));
		GroupNode node = treeMap.generateTreemap(this, dim.width * dim.height);

		sendPOmessage(new HCStateMessage(1));
		return node;
	}


	/**
	 *  Finds which filter table (3 transparency, 2 filters, 1 indicators) holds a
	 *  message from one of the redraw filters; 0 if none does.
	 */
	private int findRedrawFilterLevel() {
		// Checks the tables in order transparency (3), filters (2), indicators (1) and returns the
		// first hit.
		FastHashtable filterTable = null;
		Object[] filterList = null;

		for (int k = 3; k > 0; k--) {
			if (k == 3) {
				filterTable = (FastHashtable) settings.get(Statics.TRANSPARENCY_FILTERS);
				filterList = filterTable.getElementArray();
			} else if (k == 2) {
				filterTable = (FastHashtable) settings.get(Statics.FILTERS);
				filterList = filterTable.getElementArray();
			} else {
				filterTable = (FastHashtable) settings.get(Statics.INDICATORS);
				filterList = filterTable.getElementArray();
			}

			for (int j = 0; j < filterList.length; j++) {
				if (filterList[j] != null) {
					LinkedNode p = ((ObjectList) filterList[j]).getHead();

					while (p != null) {
						FilterMessage mess = (FilterMessage) p.value;

						// only messages with an applet id and a name can match
						if (mess.appletID != null && mess.SAEname != null) {
							// Redraw names are written as appletID.SAEname, for example
							// "chart1.region".
							String groupName = mess.appletID + "." + mess.SAEname;

							for (int i = 0; i < redrawFilterNames.length; i++) {
								if (groupName.equals(redrawFilterNames[i])) {
									return k;
								}
							}
						}
						p = p.next;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Reads every parameter and loads the data in a fixed order: fonts, cell, treemap, mouse-over,
	 * menu and popup settings, then data, images, groups, dynamic functions and layout, then the
	 * canvas. Errors inside the main block are printed, and init still finishes, sets running and
	 * ready, and posts FieldInitializedMessage.
	 */
	private void initTreeMap() throws Exception {
		try {
			// A missing parameter makes trim throw, which is caught, so an absent debug flag means
			// false.
			if ("true".equalsIgnoreCase(getParameter("tm.debug.field").trim())) {
				DEBUG = true;
			}

		} catch (Exception x) {
		}

		if (DEBUG) {
			System.out.println("field init...");
		}

		boolean debug_DataManager = false;
		boolean debug_data = false;
		boolean debug_painter = false;
		boolean debug_gui = false;

		Dimension applet_dim = getAppletDimension();

		// A size from applet.width and applet.height wins over the measured one. Since running is
		// still false, resizeApplet only records it.
		if (dimFromParams) {
			applet_dim = appletDim;
			if (Statics.INSTRUMENT) {
				System.out.println("override init_dim with applet_dim: w = " + applet_dim.width + " h = " + applet_dim.height);
			}
			resizeApplet(appletDim.width, appletDim.height);
		}
		// Set treemap size to 0 until we have the data loaded
		setSize(0, 0);

		if (mediaTracker == null) {
			mediaTracker = new MediaTracker(this);
		}
		setLayout(null);

		try {
			if ("true".equalsIgnoreCase(getParameter("tm.debug.DataManager").trim())) {
				debug_DataManager = true;
			}
		} catch (Exception x) {}

		try {
			if ("true".equalsIgnoreCase(getParameter("tm.debug.data").trim())) {
				debug_data = true;
			}
		} catch (Exception x) {}

		try {
			if ("true".equalsIgnoreCase(getParameter("tm.debug.painter").trim())) {
				debug_painter = true;
			}
		} catch (Exception x) {}

		try {
			if ("true".equalsIgnoreCase(getParameter("tm.debug.gui").trim())) {
				debug_gui = true;
			}
		} catch (Exception x) {}

		try {
			if ("true".equalsIgnoreCase(getParameter("tm.debug.level1").trim())) {
				Statics.INSTRUMENT = true;
			}
		} catch (Exception x) {}

		try {
			if ("true".equalsIgnoreCase(getParameter("tm.debug.level2").trim())) {
				Statics.INSTRUMENT_LEVEL2 = true;
			}
		} catch (Exception x) {}

		try {
			if ("true".equalsIgnoreCase(getParameter("tm.debug.level3").trim())) {
				Statics.INSTRUMENT_LEVEL3 = true;
			}
		} catch (Exception x) {}

		isMac = isMacOs();

		settings.put(Statics.FILTERS, new FastHashtable(19));
		settings.put(Statics.INDICATORS, new FastHashtable(19));
		settings.put(Statics.LINKED_GROUP_COLORS, new FastHashtable(7));
		settings.put(Statics.TRANSPARENCY_FILTERS, new FastHashtable(19));

		settings.put(Statics.FIELDAPPLET, this);
		try {
			FastVector images = new FastVector();
			Macro macro = null;
			String macroString = getParameter("tm.macros");

			if (macroString != null) {
				macro = new Macro(macroString.trim());
			}
			String redrawFilterParam = getParameter("tm.redrawFilters");

			if (redrawFilterParam != null) {
				redrawFilterNames = Statics.parseStrings(redrawFilterParam, ",");
			}

			String module = getParameter("tm.itfc.group_def");

			if (module == null) {
				module = "AdvancedGroupGenerator";
			}

			Class generateGroups;

			try {
				generateGroups = Class.forName("fenrevel." + module);
			} catch (Exception x) {
				throw new Exception("can't load class " + module);
			}

			GroupDefinitionInterface gd = (GroupDefinitionInterface) generateGroups.newInstance();
			// linked controls: groups that switch the color along with them
			FastHashtable grpTable =
					(FastHashtable) settings.get
					(Statics.LINKED_GROUP_COLORS);

			String[] process =
					Statics.parseStrings(getParameter
					("tm.linked_controls.group2color"), "|");

			// Each entry of tm.linked_controls.group2color is "group;color", separated by '|'. A
			// ChangeCategoryMessage for that group later switches the color as well.
			for (int counter = 0; counter < process.length; counter++) {
				String[] tokens = Statics.parseStrings(process[counter], ";");

				System.out.println("Storing linked group controls in list: " + tokens[0] + " -> " + tokens[1]);
				grpTable.put(tokens[0], tokens[1]);
			}

			// initFonts runs first because parseCellText in initCellParams looks fonts up in
			// settings. initCellParams runs before initTreemapParams because parseColorOption
			// reads BG_COLOR and NODATA_COLOR.
			initFonts();
			initCellParams();
			initTreemapParams();
			int defaultLevel = initMouseOverParams(mediaTracker, applet_dim.width);
			initMenuParams(mediaTracker, gd);
			initPopupNotes();
			if (DEBUG) {
				System.out.println("basic params loaded");
			}
			if (DEBUG) {
				System.out.println("Group definitions loaded");
			}

			treeMap = new TreeMapData(debug_data, gd, this);
			TreeMapPainter painter;

			if (treeMapPanel == null) {
				painter = new TreeMapPainter(this);
				treeMapPanel = new HoneycombCanvas(this, isMac, painter, treeMap);
			} else {
				painter = treeMapPanel.painter;
			}
			treeMapPanel.displayMode = defaultLevel;

			// A tm.sample_data.size parameter replaces all loading with generated data.
			String size = parseVersion(hcVersion, 4, "tm.sample_data.size", null, this);

			// This process is slightly different since we don't have any data to start with
			if (size != null) {
				generateSampleData(treeMap, gd, Integer.parseInt(size));
			} else {
				DataManager dataManager = new DataManager();
				DataProviderInterface dataProvider = null;
				try {
					String dpModule = getParameter("tm.itfc.data_provider");
					System.out.println("param: tm.itfc.data_provider = " + dpModule);

					if (dpModule != null) {
						try {
							dataProvider = dataManager.createProvider(dpModule.trim(), debug_DataManager);
						} catch (Exception x) {
							throw new Exception("Error with 'init' call in data provider");
						}
						if (dataProvider != null) {
							try {
								dataManager.loadData(this, treeMap, macro, 0, 0, images, debug_DataManager);
							} catch (Exception x) {
								throw new Exception("Error with 'load' call in data provider");
							}
						}
					}
				} catch (Exception x) {
					throw new Exception("Exception in data provider processing");
				}

				// The loader class is used only when no data provider was made. Images referenced
				// by the data are collected into images.
				if (dataProvider == null) {
					System.out.println("DataProvider instance is null, reverting to data_loader");
					Class loaderClass;

					try {
						String module2 = getParameter("tm.itfc.data_loader");

						if (module2 == null) {
							module2 = "HTTPFlatFileDataLoaderAdv";
						}
						loaderClass = Class.forName("fenrevel." + module2.trim());
						System.out.println("FieldApplet using data_loader: " + module2.trim());
					} catch (Exception x) {
						throw new Exception("can't load tm.itfc.data_loader class");
					}

					loader = (DataLoader) loaderClass.newInstance();
					loader.load(this, treeMap, macro, 0, 0, images, false);
				}
			}
			if (DEBUG) {
				System.out.println("data loaded");
			}

			if (images.size() > 0) {
				try {
					if (Statics.INSTRUMENT) {
						System.out.println("imageList.size = " + images.size());
						for (int i = 0; i < images.size(); i++) {
							System.out.println("Image #" + i + ": " + (String) images.elementAt(i));
						}
					}
					int img_ht = -1;

					// Strip frames default to MOVER_WIDTH wide; tm.mo.img.height and
					// tm.mo.img.width override it, and the height is -1 when unset.
					int w = ((Integer) settings.get(Statics.MOVER_WIDTH)).intValue();
					String h;

					if ((h = getParameter("tm.mo.img.height")) != null) {
						img_ht = Integer.parseInt(h);
					}
					if ((h = getParameter("tm.mo.img.width")) != null) {
						w = Integer.parseInt(h);
					}

					if (Statics.INSTRUMENT) {
						System.out.println("img_ht = " + img_ht + " img_w = " + w);
					}
					ImageStrip strip = new ImageStrip(this, mediaTracker);

					strip.start(images, w, img_ht, getParameter("tm.mo.img.loading"), getParameter("tm.mo.img.failure"));
					settings.put(Statics.MO_IMG_STRIP, strip);
				} catch (Exception x) {
					System.out.println("Exception: bad params for loading image");

					System.out.println("..getMessage: " + x.getMessage());
					x.printStackTrace();
				}
			}

			initGroupParams(gd, macro, applet_dim);

			/**
			* This enables "dynamic" functions to create additional data
			 */
			initDynamicFunctions();

			// Computed attributes are marked dirty and recomputed before the first layout.
			treeMap.updateArray();
			resetComputationalAttributes();
			notifyComputationalChange(true);

			GroupNode rootGroup = generateTreemap(applet_dim);

			// validateNodeUid may revert the node UID to the internal id. The second test reads it
			// again, so in that case the internal ids are filled in as well.
			if(!Statics.defaultStyle.equals(Statics.defaultLocale)){
			validateNodeUid();
			}

			if (Statics.defaultStyle.equals(Statics.defaultLocale)) {
				fillInternalNodeIds();
			}
                        
			if (DEBUG) {
				System.out.println("TM generated");
			}

			painter.setData(treeMap, debug_painter);
			Class generateMenu;

			try {
				String module2 = getParameter("tm.itfc.menu");

				if (module2 == null) {
					module2 = "welvetro.BasicWelveTro";
				}
				generateMenu = Class.forName(module2.trim());
			} catch (Exception x) {
				throw new Exception("can't load tm.itfc.menu class");
			}

			BasicWelveTro popupMenu = (BasicWelveTro) generateMenu.newInstance();

			try {
				String options = parseVersion(hcVersion, 4, "tm.cell.mo.layout", null, this);

				// tm.cell.mo.layout is required, and its absence ends the main init block. The
				// group mouse-over layout is optional.
				if (options == null) {
					throw new Exception();
				}
				MouseOverLayout layout = new MouseOverLayout("cell.", options, this);

				options = parseVersion(hcVersion, 4.1, "tm.cell.mo.params", null, this).trim();
				layout.setOptions(options);
				settings.put(Statics.CELL_MO_LAYOUT, layout);
			} catch (Exception x) {
				throw new Exception("missing tm." + "cell" + ".mo.layout or tm." + "cell" + ".mo.params");
			}

			try {
				String options = getParameter("tm." + "group" + ".mo.layout");
				String params = parseVersion(hcVersion, 4.1, "tm." + "group" + ".mo.params", null, this);

				if (options != null) {
					MouseOverLayout layout = new MouseOverLayout("group.", options.trim(), this);

					layout.setOptions(params.trim());
					settings.put(Statics.GROUP_MO_LAYOUT, layout);
				}
			} catch (Exception x) {
				throw new Exception("missing tm." + "group" + ".mo.layout or tm." + "group" + ".mo.params");
			}

			Class treemapCanvas;

			try {
				String module2 = getParameter("tm.itfc.hilight");

				if (module2 == null) {
					module2 = "BasicHilight";
				}
				treemapCanvas = Class.forName("fenrevel." + module2.trim());
			} catch (Exception x) {
				throw new Exception("can't load tm.itfc.hilight class");
			}

			Class getNode;

			try {
				String module2 = getParameter("tm.itfc.spatial_index");

				if (module2 == null) {
					module2 = "ExpandingSearch";
				}
				getNode = Class.forName("fenrevel." + module2.trim());
			} catch (Exception x) {
				throw new Exception("can't load tm.itfc.spatial_index class");
			}

			treeMapPanel.initialize(mediaTracker, applet_dim,
					(NodeHighlighter) treemapCanvas.newInstance(),
					debug_gui, popupMenu, (NodeFinder) getNode.newInstance());
			add(treeMapPanel);
			treeMapPanel.reshape(0, 0, applet_dim.width, applet_dim.height);
			validate();
			mediaTracker.waitForID(1);	// the track icons that this first layout draws
			// With updates suppressed by setState, the first zoom is left to the later state call.
			if (!suppressUpdates) {
				treeMapPanel.zoomToGroup(rootGroup);
			}
			if (DEBUG) {
				System.out.println("TM painted");
			}
		} catch (Exception badLoad) {
			System.err.println("ERROR in init: " + badLoad);
			badLoad.printStackTrace();
		}

		setSize(applet_dim);
		// running is set only here, so resizeApplet calls made during the load were recorded
		// rather than applied.
		running = true;

		// if the applet didn't get its final size, revert to init_dim
		if (!initDimOk) {
			resizeApplet(appletDim.width, appletDim.height);
		}

		if (DEBUG) {
			System.out.println("init done");

		}

		// ready is set before the page callback, so the page may call back into the applet from
		// inside it.
		ready = true;

		try {
			String callBackFn = getParameter("javascript.callback.field_initialized");

			if (callBackFn != null && !callBackFn.equals("")) {
				if (Statics.INSTRUMENT) {
					System.out.println("calling jsCallback for field_initialized: " + callBackFn);
				}
				callJSObject(callBackFn);
			}
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}


		if (DEBUG) {

			System.out.println("Posting FieldInitializedMessage");
		}

		PostOffice.post(new FieldInitializedMessage(this), group);

	}

	/**
	 * Fills the internal node id attribute of every node with its Honeycomb node id.
	 */

	public void fillInternalNodeIds() {
		// Copies each node's Honeycomb node id into the internal id attribute, so id lookups work
		// without a page-supplied UID.
		int valIndex = treeMap.getDataValueIndex(Statics.defaultStyle, null);
		if (Statics.INSTRUMENT) {
			System.out.println("*** Using INTERNAL Node ID ***");
			System.out.println("Internal NodeId attr name: " + Statics.defaultStyle);
			System.out.println("Internal NodeId valueIndex: " + valIndex);
		}

		for (int i = 0; i < treeMap.nodes.length; i++) {

			Node ourLeaf = treeMap.nodes[i];
			// Update the uid with the internal HCUID
			ourLeaf.setValue(valIndex, ourLeaf.getHcNodeId());
		}
	}

	/**
	 * Utility method that returns whether or not the applet is ready to process jS
	 * callbacks.
	 * 
	 * @return boolean True or False
	 */
	public boolean isReady() {
		return this.ready;
	}


	/**
	 * Loads realtime data through the given loader.
	 * 
	 *@return    the loader's current server time
	 */
	public long loadRealtimeData(double prevLoadTime, String newLoadTime, String oldLoadtime, DataLoader loader, String siblingNodes, boolean serverFilters, char dirn) {
		// Marks the load incomplete and fetches new data through the given loader. When the loader
		// reports new data, it is remembered and the treemap repainted. New mouse-over images are
		// appended to the strip, or a strip is created. Image errors are ignored. Returns the
		// loader's server time.
		boolean ACK_NEW_DATA = false;
		// set it to be incomplete
		setLastLoadCompleted(false);

		// img vector
		FastVector images = new FastVector();

		ImageStrip strip = (ImageStrip) settings.get(Statics.MO_IMG_STRIP);
		int count = 0;

		if (strip != null) {
			count = strip.getFrameCount();
		}
		ACK_NEW_DATA = loader.getRealtimeData(this, this.treeMap, images, count, newLoadTime, prevLoadTime, oldLoadtime, siblingNodes, serverFilters, dirn, DEBUG);
		if (ACK_NEW_DATA) {
			NewDataPresent=loader;
			this.treeMapPanel.repaint();
		}

		if (images.size() > 0) {

			try {

				int img_ht = -1;

				int w = ((Integer) settings.get(Statics.MOVER_WIDTH)).intValue();
				String h = null;

				if ((h = getParameter("tm.mo.img.height")) != null) {
					img_ht = Integer.parseInt(h);
				}
				if ((h = getParameter("tm.mo.img.width")) != null) {
					w = Integer.parseInt(h);
				}

				if (strip == null) {
					strip = new ImageStrip(this, mediaTracker);
					strip.start(images, w, img_ht, getParameter("tm.mo.img.loading"), getParameter("tm.mo.img.failure"));
					settings.put(Statics.MO_IMG_STRIP, strip);
				} // end if strip == null
				else {
					strip.appendFrames(images);
				}
			} // end of try catch
			catch (Exception x) {

			}
		}

		// flag this as done...to allow user to reload if needed.
		setLastLoadCompleted(true);

		return loader.getCurrentServerTime();

	}

	/**
	 * Method to retrieve the completion status of the last realtime load.
	 * 
	 * @return boolean True or False
	 */
	synchronized public boolean getLastLoadCompleted() {
		// Paired with setLastLoadCompleted on the same lock, so the flag is read and written
		// consistently across threads.
		return this.lastLoadCompleted;
	}

	/**
	 * Method to set the completion status of the last realtime load.
	 * 
	 * @param b
	 *            New completion status
	 */
	synchronized public void setLastLoadCompleted(boolean b) {
		this.lastLoadCompleted = b;
	}

	/**
	 * Method to retrieve the applet's dimension. Waits up to a second while the
	 * dimension is 0.
	 * 
	 * @return Dimension
	 */

	private Dimension getAppletDimension() {
		try {
			// Up to 10 tries 100 ms apart, about one second; the dimension may still be zero
			// afterwards.
			for (int i = 0; i < 10 && (appletDim.width == 0 || appletDim.height == 0); i++) {
				System.out.println("WARNING: applet dimension 0: " + appletDim);
				Thread.sleep(100);
			}
		} catch (InterruptedException x) {}
		return appletDim;
	}


	/***********
	 * Utility methods for parsing parameters with defaults
	 ************/
	private boolean putBooleanParam(boolean onHeap, Object key, String name, boolean def) {
		return putBooleanParamInto(settings, onHeap, key, name, def);
	}


	/**
	 * With onHeap, name is a parameter name looked up on the page; otherwise it is the value
	 * itself. The same holds for the other put helpers.
	 */
	private boolean putBooleanParamInto(FastHashtable table, boolean onHeap, Object key, String name, boolean def) {
		if (onHeap) {
			name = getParameter(name);
		}
		if (name != null) {
			String val = name.trim();

			// "1" or text starting with t or T gives true; "yes" or "0" give false. An absent
			// value keeps def.
			def = val.equalsIgnoreCase("1") || val.startsWith("t") || val.startsWith("T");
		}
		table.put(key, new Boolean(def));
		return def;
	}


	private void putDoubleParam(boolean onHeap, Object key, String name, double def, double min, double max) {
		putDoubleParamInto(settings, onHeap, key, name, def, min, max);
	}


	private void putDoubleParamInto(FastHashtable table, boolean onHeap, Object key, String name, double def, double min, double max) {
		if (onHeap) {
			name = getParameter(name);
		}
		if (name != null) {
			double val = Double.valueOf(name.trim()).doubleValue();

			// Values outside min..max are clamped: 5.0 with range 0.5..3.0 stores 3.0. A
			// non-number throws NumberFormatException.
			if (val >= min && val <= max) {
				def = val;
			} else if (val > max) {
				def = max;
			} else if (val < min) {
				def = min;
			}
		}
		table.put(key, new Double(def));
	}


	private void putIntParam(boolean onHeap, Object key, String name, int def, int min, int max) {
		putIntParamInto(settings, onHeap, key, name, def, min, max);
	}


	private void putIntParamInto(FastHashtable table, boolean onHeap, Object key, String name, int def, int min, int max) {
		if (onHeap) {
			name = getParameter(name);
		}
		if (name != null) {
			int val = Integer.parseInt(name.trim());

			// Clamped to the range: tm.draw_depth 7 with range 2..5 stores 5.
			if (val < min || val > max) {
				val = (val > max) ? max : min;
			}
			def = val;
		}
		table.put(key, new Integer(def));
	}


	private void putColorParam(boolean onHeap, Object key, String name, Color def) {
		putColorParamInto(settings, onHeap, key, name, def);
	}


	private void putColorParamInto(FastHashtable table, boolean onHeap, Object key, String name, Color def) {
		if (onHeap) {
			name = getParameter(name);
		}
		if (name != null) {
			// Six hex digits without '#', such as "ff8000". A '#' prefix doesn't parse.
			def = new Color(Integer.parseInt(name.trim(), 16));
		}
		table.put(key, def);
	}


	private void putStringParam(boolean onHeap, Object key, String name, String def) {
		putStringParamInto(settings, onHeap, key, name, def);
	}


	private void putStringParamInto(FastHashtable table, boolean onHeap, Object key, String name, String def) {
		if (onHeap) {
			name = getParameter(name);
		}
		if (name != null) {
			def = name.trim();
		}
		table.put(key, def);
	}


	private void initGroupParams(GroupDefinitionInterface gd, Macro macro, Dimension d) throws Exception {
		// The label grid exists only when group names are active; resizeApplet rebuilds it only if
		// present.
		if (putBooleanParam(true, Statics.GROUP_NAME_ACTIVE, "tm.group.name.active", false)) {
			SpatialGrid newGrid = new SpatialGrid(50, d.width, d.height, 0, 0);
			settings.put(Statics.GROUP_NAME_GRID, newGrid);
		}

		int labelLoc = 0;
		String labelLocName = getParameter("tm.group.label.loc.default");

		// "center" gives 1, anything else 0.
		if (labelLocName != null && labelLocName.trim().equalsIgnoreCase("center")) {
			labelLoc = 1;
		}
		// group's label location
		settings.put(Statics.GROUP_LABEL_LOC, new Integer(labelLoc));
		// group's label font
		putStringParam(true, Statics.GROUP_LABEL_FONT, "tm.group.label.font.default", "text.font");
		// group's label color
		putColorParam(true, Statics.GROUP_LABEL_COLOR, "tm.group.label.color.default", Color.black);
		// group's label shadow color
		putColorParam(true, Statics.GROUP_LABEL_SHADOW_COLOR, "tm.group.label.shadow.color.default", Color.black);
		// group's label shadow depth
		putIntParam(true, Statics.GROUP_LABEL_SHADOW_DEPTH, "tm.group.label.shadow.depth.default", 4, 0, 6);
		// group's automatic highlighting at a single level
		putBooleanParam(true, Statics.GROUP_HILIGHT_STATE, "tm.group.hilight.state", true);
		// automatic highlighting at a single level
		putColorParam(true, Statics.GROUPCELL_HILIGHT_COLOR, "tm.groupcell.hilight.color", Color.white);
		// groups override background color
		putColorParam(true, Statics.GROUP_BG_COLOR, "tm.group.bg.color.default", Color.white);
		// groups override gutter size
		putIntParam(true, Statics.GROUP_GUTTER_SIZE, "tm.group.gutter.size.default", 3, 0, 20);
		if (getParameter("tm.group.autogroup.name") != null) {
			putStringParam(true, Statics.AUTOGROUP_NAME, "tm.group.autogroup.name", "");
		}
		putIntParam(true, Statics.AUTOGROUP_MIN_GROUPS, "tm.group.autogroup.min_gps", 3, 1, 20);
		String ver = parseVersion(hcVersion, 4.1, "tm.group.autogroup.min_size", null, this);
		// onHeap is false because ver already holds the value.
		putIntParam(false, Statics.AUTOGROUP_MIN_SIZE, ver, 1000, 100, 10000);
		putIntParam(true, Statics.AUTOGROUP_DEPTH, "tm.group.autogroup.depth", 3, 0, 10);
		putIntParam(true, Statics.AUTOGROUP_MIN_UNGROUPED, "tm.group.autogroup.min_ungrouped", 10, 1, 100);
		putStringParam(true, Statics.FAILURE_MESSAGE_FONT, "tm.failure_message.font", (String) settings.get(Statics.GROUP_LABEL_FONT));

		String groups_def = getParameter("tm.group.list");

		// tm.group.list is required.
		gd.init(groups_def.trim(), this, macro);
	}

	private void initPopupNotes() {
		putColorParam(true, Statics.POPUP_NOTES_BG_COLOR, "tm.popup_notes.bg.color", Color.white);
		putColorParam(true, Statics.POPUP_NOTES_COLOR, "tm.popup_notes.color", Color.black);
		putIntParam(true, Statics.POPUP_NOTES_HEIGHT, "tm.popup_notes.height", 20, 5, 40);
		putIntParam(true, Statics.POPUP_NOTES_WIDTH, "tm.popup_notes.width", 100, 50, 200);
		putIntParam(true, Statics.POPUP_NOTES_DISTANCE, "tm.popup_notes.distance", 30, 5, 60);
		putStringParam(true, Statics.POPUP_NOTES_FONT, "tm.popup_notes.font", "text.font");

		FastVector work = new FastVector(5, 5);

		settings.put(Statics.POPUP_NOTES, work);

		String imgList = getParameter("tm.initial.cell.image");

		if (imgList != null) {
			// The initial cell image list goes to the blackboard, where imageStripUpdated looks
			// for it.
			blackboard.put("CELL_IMAGE", imgList);
		} // end if not null
		// min size for the image popup
		putIntParamInto(blackboard, true, Statics.CELL_IMAGE_MIN_SIZE, "tm.cell.image.min_size", 80, 30, 1000);
		// on-the-fly image scaling
		putBooleanParamInto(blackboard, true, Statics.CELL_IMAGE_UPSCALE, "tm.cell.image.upscale", false);
	}


	private void initTreemapParams() throws Exception {
		Statics.valuePrepend = getParameter("tm.mo.value_prepend");
		if (Statics.valuePrepend == null) {
			Statics.valuePrepend = "";
		}
		// the node UID can be a totally internal attribute

		String internalUID = getParameter("tm.internal_node_id.name");

		if (internalUID != null && !internalUID.equals("")) {
			// The internal node id attribute takes its name from tm.internal_node_id.name, or the
			// literal below.
			Statics.defaultStyle = internalUID;
		} else {
			Statics.defaultStyle = "__INTERNAL_NODE_UID__";
		}

		// tm.value.UID names the node UID attribute; without it the internal id is used.
		Statics.defaultLocale = getParameter("tm.value.UID");

		// If the parameter is null then instantiate with Statics.defaultStyle
		if (Statics.defaultLocale == null) {
			Statics.defaultLocale = Statics.defaultStyle;
		}

		try {
			settings.put(Statics.CURRENT_GROUP,
					getParameter("tm.initial.group").trim());

			parseSizeOption(getParameter("tm.initial.size").trim());
			parseColorOption(getParameter("tm.initial.color").trim(), false, false, false, false, null);

			String gpColor = getParameter("tm.initial.groupcolor");

			if (gpColor == null) {
				gpColor = "WEIGHTED_AVERAGE";
			}
			parseColorOption(gpColor.trim(), true, false, false, false, null);
		} catch (Exception x) {
			x.printStackTrace();
			System.err.println(x);
			throw new Exception("ERROR: problem in tm.initial.group, .size, or .color setting");
		}
	}

	/**
	 * Reverts to the internal node id if the node UID attribute isn't numeric
	 */

	private void validateNodeUid() {
		// Only a NUMBER attribute (code 0) may serve as node UID, since ids are compared as
		// doubles.
		DataTypeInterface dType = getDataType(Statics.defaultLocale);
		boolean good = false;

		// Check to make sure this is good
		if (dType != null && dType.getType() == 0) {
			good = true;
		}

		if (!good) {
			System.err.println("ERROR: Node UID attribute '" + Statics.defaultLocale + "' invalid type, reverting to internal id");
			// Because this didn't work...revert to internal
			Statics.defaultLocale = Statics.defaultStyle;
		}
	}

	private void initCellParams() {
		// The default layouts hold one empty TextLayout.
		TextLayout probe = new TextLayout();
		FastVector texts = new FastVector(1, 1);

		texts.addElement(probe);
		settings.put(Statics.DEFAULT_TEXT_LAYOUTS, texts);

		// This is the default cell text NORMAL font
		putStringParam(true, Statics.CELL_TEXT_FONT, "tm.cell.text.font", "text.font");
		// This is the default group text font
		putStringParam(true, Statics.GROUP_TEXT_FONT, "tm.group.text.font", "text.font");
		// cell's bright text color
		putColorParam(true, Statics.CELL_TEXT_COLOR_BRIGHT, "tm.cell.text.color.bright", Color.white);
		// cell's dark text color
		putColorParam(true, Statics.CELL_TEXT_COLOR_DARK, "tm.cell.text.color.dark", Color.black);
		// centered cell text
		putBooleanParam(true, Statics.CELL_TEXT_CENTERED, "tm.cell.text.centered", false);
		try {
			// A bad initial cell text is ignored.
			parseCellText(getParameter("tm.initial.celltext"));
		} catch (Exception headsFallOff) {}
		// group's rounded gutter
		putBooleanParam(true, Statics.GROUP_GUTTER_ROUNDED, "tm.group.gutter.rounded", false);
		// highlighting of the selected cell
		putBooleanParam(true, Statics.SELECTED_CELL_HILIGHT, "tm.selected_cell.hilight.enable", false);
		// color of the selected cell highlight
		putColorParam(true, Statics.SELECTED_CELL_HILIGHT_COLOR, "tm.selected_cell.hilight.color", Color.yellow);

		// outline size of the selected/highlighted cell
		putIntParam(true, Statics.SELECTED_CELL_HILIGHT_WIDTH, "tm.selected_cell.hilight.width", 1, 1, 5);

		// enforce the absolute min size
		putBooleanParam(true, Statics.CELL_SIZE_MIN_ENFORCE, "tm.cell.size.min.enforce", true);
		// should we use the absolute size of cells as they are reported?
		putBooleanParam(true, Statics.SIZE_ABS_DEFAULT, "tm.cell.size.abs", false);
		putBooleanParam(true, Statics.SIZE_ORIG_DEFAULT, "tm.cell.size.orig", true);
		// invert the ordering of the size values?
		putBooleanParam(true, Statics.SIZE_INVERT_DEFAULT, "tm.cell.size.invert", false);
		// how much space is alloted to the smallest cell relative to the largest?
		putDoubleParam(true, Statics.SIZE_RATIO_DEFAULT, "tm.cell.size.ratio", 4.0D, 0.0D, 50.0D);

		// depth to which to draw the treemap
		putIntParam(true, Statics.DRAW_DEPTH, "tm.draw_depth", 3, 2, 5);
		// depth to which to draw group labels
		putIntParam(true, Statics.GROUP_LABEL_DEPTH, "tm.group.label.depth", 2, 0, 4);
		// gutter size between cells
		putIntParam(true, Statics.CELL_GUTTER_SIZE, "tm.cell.gutter.size", 1, 0, 3);
		// minimum cell size
		putIntParam(true, Statics.CELL_SIZE_MIN, "tm.cell.size.min", 5, 0, 20);
		// how far out from the edge the cell tracking indicator should be placed
		putIntParam(true, Statics.CELL_INDICATOR_OFFSET, "tm.cell.indicator_offset", 1, 0, 1);

		putColorParam(true, Statics.BG_COLOR, "tm.bg.color", Color.black);
		// color for missing data
		putColorParam(true, Statics.NODATA_COLOR, "tm.color.nodata", Color.gray);

		// error string when no results match users criteria
		putStringParam(true, Statics.FAILURE_MESSAGE_TEXT, "tm.failure_message.text", "No results match your criteria.");
		// color for the failure string
		putColorParam(true, Statics.FAILURE_MESSAGE_COLOR, "tm.failure_message.color", Color.black);
		// outlier limit for regional color values
		putDoubleParam(true, Statics.COLOR_STDEV_LIMIT, "tm.color.stdev_limit", 1.5D, 0.5D, 3.0D);
		// should aspect ratio be retained in zooming?
		putBooleanParam(true, Statics.ZOOM_KEEP_ASPECT_RATIO, "tm.zoom.keep_aspect_ratio", false);
		// cell type
		putIntParam(true, Statics.CELL_TYPE, "tm.cell.type", 0, 0, 4);

		String naLoc = getParameter("tm.cell.size.n/a");
		int na = 0;

		if (naLoc != null) {
			if (naLoc.equalsIgnoreCase("min")) {
				// "min" gives 1, "max" gives 2, anything else 0.
				na = 1;
			} else if (naLoc.equalsIgnoreCase("max")) {
				na = 2;
			}
		}
		settings.put(Statics.CELL_SIZE_NA, new Integer(na));

		// Track indicator: tl 1, tr 2, bl 4, br 5, otherwise 3.
		int indLoc = 3;
		String indName = getParameter("tm.cell.indicator_track.loc");

		if (indName != null) {
			if (indName.equalsIgnoreCase("tl")) {
				indLoc = 1;
			} else if (indName.equalsIgnoreCase("bl")) {
				indLoc = 4;
			} else if (indName.equalsIgnoreCase("br")) {
				indLoc = 5;
			} else if (indName.equalsIgnoreCase("tr")) {
				indLoc = 2;
			}
		}
		settings.put(Statics.TRACK_INDICATOR_LOC, new Integer(indLoc));


		// The modified indicator defaults to 5 and also accepts "ct" for 3.
		indLoc = 5;
		indName = getParameter("tm.cell.indicator_modified.loc");

		if (indName != null) {
			if (indName.equalsIgnoreCase("tl")) {
				indLoc = 1;
			} else if (indName.equalsIgnoreCase("bl")) {
				indLoc = 4;
			} else if (indName.equalsIgnoreCase("br")) {
				indLoc = 5;
			} else if (indName.equalsIgnoreCase("tr")) {
				indLoc = 2;
			} else if (indName.equalsIgnoreCase("ct")) {
				indLoc = 3;
			}
		}
		settings.put(Statics.MODIFIED_INDICATOR_LOC, new Integer(indLoc));

		// load background image for applet
		if (getParameter("applet.bg.image") != null) {
			Image bgImage = loadImage(getParameter("applet.bg.image").trim());

			settings.put("applet.bg.image",
					bgImage);
		}
		String filterOrder = getParameter("tm.filters.order");

		if (filterOrder != null) {
			settings.put(Statics.FILTERS_ORDER, Statics.parseStrings(filterOrder, ",", false, true));
		}
	}


	private void initFonts() throws Exception {
		String choice = pickAvailableFont(getParameter("tm.font.list"));
		int size = 11;
		String sizeStr = getParameter("tm.font.size.default");

		if (sizeStr != null) {
			size = Integer.parseInt(sizeStr);
		}

		// Styles 0..3 are Font.PLAIN, BOLD, ITALIC and BOLD|ITALIC.
		settings.put("text.font.normal",
				new Font(choice, 0, size));

		settings.put("text.font.bold",
				new Font(choice, 1, size));

		settings.put("text.font.italic",
				new Font(choice, 2, size));

		settings.put("text.font.bolditalic",
				new Font(choice, 3, size));

		settings.put("default.normal",
				new Font(choice, 0, size));

		settings.put("default.bold",
				new Font(choice, 1, size));

		settings.put("default.italic",
				new Font(choice, 2, size));

		settings.put("default.bolditalic",
				new Font(choice, 3, size));

		try {
			String fontNames = getParameter("tm.font.names");


			if (fontNames != null) {
				FastStringTokenizer fontTokens = new FastStringTokenizer(fontNames, ",");

				while (fontTokens.hasMoreTokens()) {
					String font = fontTokens.nextToken().trim();

					// Each name in tm.font.names needs a tm.font.size.<name> parameter; a missing
					// or bad size ends init. Every family uses the same chosen font.
					size = Integer.parseInt(getParameter("tm.font.size." + font));
					settings.put(font +
							".normal", new Font(choice, 0, size));

					settings.put(font +
							".bold", new Font(choice, 1, size));

					settings.put(font +
							".italic", new Font(choice, 2, size));

					settings.put(font +
							".bolditalic", new Font(choice, 3, size));
				}
			}
		} catch (Exception x) {
			throw new Exception("ERROR: problem with font_names definition");
		}
	}


	// returns the mouse over mode: 0 default, 1 on click, 2 none
	private int initMouseOverParams(MediaTracker mediaTracker, int appletWidth) throws Exception {
		int defaultLevel = 0;
		String defLev = getParameter("tm.mo.click");

		// A first letter t in either case of tm.mo.click gives 1. tm.mo.none is checked second, so
		// it wins.
		if (defLev != null && defLev.toLowerCase().charAt(0) == 't') {
			defaultLevel = 1;
		}

		defLev = getParameter("tm.mo.none");
		if (defLev != null && defLev.toLowerCase().charAt(0) == 't') {
			defaultLevel = 2;
		}

		String[] cell_group = {"group", "cell"};
		String key;
		String key_for_version;
		Image leftImage;
		Image rightImage;

		// Group and cell write the same MO_DISTANCE and MOVER_WIDTH keys, so the cell values are
		// kept. Colors and images have per-kind keys.
		for (int l = 0; l < cell_group.length; l++) {
			key = "tm." + cell_group[l] + ".mo.distance";
			String gds = parseVersion(hcVersion, 4.1, key, null, this);

			putIntParam(false, Statics.MO_DISTANCE, gds, 10, 0, 20);

			int[] version_notdot0 = {5, 3};

			if (VersionManager.isVersionAtLeast(hcVersion, version_notdot0)) {
				key = "tm." + cell_group[l] + ".mo.width";
				gds = parseVersion(hcVersion, 4.1, key, null, this);
				putIntParam(false, Statics.MOVER_WIDTH, gds, 200, 100, appletWidth);
				if (Statics.INSTRUMENT_LEVEL2) {
					System.out.println("HCVersion = 5.3+, mouseover box width = " + Statics.MOVER_WIDTH + ". No cut off width set.");
				}
			} else {
				key = "tm." + cell_group[l] + ".mo.width";
				gds = parseVersion(hcVersion, 4.1, key, null, this);
				// Before 5.3, applets 650 px or wider cap the box at 45% of the width: 1000 px
				// gives 450.
				if (appletWidth < 650) {
					putIntParam(false, Statics.MOVER_WIDTH, gds, 200, 100, appletWidth);
				} else {
					putIntParam(false, Statics.MOVER_WIDTH, gds, 200, 100, (int) ((0.45F) * appletWidth));
				}
				if (Statics.INSTRUMENT_LEVEL2) {
					System.out.println("HCVersion = 5.3+, mobox width = " + Statics.MOVER_WIDTH + ". Cut off width for mobox set to " + (int) ((0.45F) * appletWidth) + ".");
				}
			}

			key_for_version = "tm." + cell_group[l] + ".mo.text.color";
			gds = parseVersion(hcVersion, 4.1, key_for_version, null, this);
			putColorParam(false, cell_group[l] + ".mo.description.text.color.normal", gds, Color.black);

			key = "tm." + cell_group[l] + ".mo.bg.color";
			gds = parseVersion(hcVersion, 4.1, key, null, this);
			putColorParam(false, cell_group[l] + ".mo.color.background", gds, Color.gray);

			key = "tm." + cell_group[l] + ".mo.edge.color";
			gds = parseVersion(hcVersion, 4.1, key, null, this);
			putColorParam(false, cell_group[l] + ".mo.color.windowedge", gds, Color.lightGray);

			key = "tm." + cell_group[l] + ".mo.image.left";
			gds = parseVersion(hcVersion, 4.1, key, null, this);
			if (gds != null) {
				leftImage = loadImage(gds.trim());
				settings.put(cell_group[l] + ".mo.image.left", leftImage);
			}

			key = "tm." + cell_group[l] + ".mo.image.right";
			gds = parseVersion(hcVersion, 4.1, key, null, this);
			if (gds != null) {
				rightImage = loadImage(gds.trim());
				settings.put(cell_group[l] + ".mo.image.right", rightImage);
			}
		}

		if (getParameter("tm.mo.rating.images_list") != null) {
			FastStringTokenizer ratingNames = new
					FastStringTokenizer(getParameter("tm.mo.rating.images_list"), ",");

			while (ratingNames.hasMoreTokens()) {
				String ratingName = ratingNames.nextToken().trim();
				// Each rating name needs tm.mo.rating.<name>; the image is stored under the rating
				// name.
				Image ratingImage = loadImage(getParameter("tm.mo.rating." + ratingName).trim());

				settings.put(ratingName, ratingImage);
			}
		}
		return defaultLevel;
	}

	private void initMenuParams(MediaTracker mediaTracker, GroupDefinitionInterface gd) throws Exception {
		Object[] cell_info = gd.parseMenuItems(parseVersion(hcVersion, 4, "tm.cell.menu_items", null, this), this);

		settings.put(Statics.CELL_MENU_ITEMS, cell_info[0]);
		settings.put(Statics.CELL_MENU_ITEM_TYPES, cell_info[1]);
		settings.put(Statics.CELL_MENU_ITEM_ARGS, cell_info[2]);
		settings.put(Statics.CELL_MENU_ITEM_OPTIONS, cell_info[3]);

		String cell_actions = getParameter("tm.cell.menu_actions");


		if (cell_actions != null) {
			String[] action_list = gd.parseMenuActions(cell_actions);

			settings.put(Statics.CELL_MENU_ACTIONS, action_list);
			// A count mismatch is only reported.
			if (action_list.length != ((String[]) cell_info[0]).length) {
				System.err.println("ERROR: different number of cell menu_items and cell menu_actions");
			}
		}

		cell_actions = getParameter("tm.cell.one_click_action");
		if (cell_actions != null) {
			settings.put(Statics.ONE_CLICK_ACTION, cell_actions);
		}

		String items = parseVersion(hcVersion, 4, "tm.group.menu_items", null, this);

		if (items != null) {
			cell_info = gd.parseMenuItems(items, this);
			settings.put(Statics.GROUP_MENU_ITEMS, cell_info[0]);
			settings.put(Statics.GROUP_MENU_ITEM_TYPES, cell_info[1]);
			settings.put(Statics.GROUP_MENU_ITEM_ARGS, cell_info[2]);
		}

		cell_actions = parseVersion(hcVersion, 4, "tm.group.menu_actions", null, this);
		if (cell_actions != null) {
			String[] action_list = gd.parseMenuActions(cell_actions);

			settings.put(Statics.GROUP_MENU_ACTIONS, action_list);

			if (items == null || action_list.length != ((String[]) cell_info[0]).length) {
				System.err.println("ERROR: different number of group menu_items and group menu_actions");
			}
		}

		putBooleanParam(true, Statics.MENU_CLOSE_ON_ZOOM, "tm.menu.close_on_zoom", false);
		// menu open animation time in ms
		putIntParam(true, Statics.MENU_ANIMATE_TIME_ON, "tm.menu.animate.time.on", 200, 0, 200);
		// menu close animation time in ms
		putIntParam(true, Statics.MENU_ANIMATE_TIME_OFF, "tm.menu.animate.time.off", 100, 0, 200);
		// menu animation frames per second
		putIntParam(true, Statics.MENU_ANIMATE_FPS, "tm.menu.animate.fps", 24, 12, 48);


		putStringParam(true, Statics.MENU_PREFIX_TRACK, "tm.menu.prefix.track", "Track");
		putStringParam(true, Statics.MENU_PREFIX_UNTRACK, "tm.menu.prefix.untrack", "Untrack");

		putColorParam(true, "menu.text.color.normal", "tm.menu.text.color", Color.black);
		putColorParam(true, "menu.text.color.highlight", "tm.menu.text.hilight.color", Color.white);
		putColorParam(true, "menu.color.highlight", "tm.menu.hilight.color", Color.black);
		putColorParam(true, "menu.color.background", "tm.menu.bg.color", Color.gray);
		putColorParam(true, "menu.color.boundary", "tm.menu.edge.color", Color.darkGray);

		putColorParam(true, "menu.text.color.disable1", "tm.menu.text.disable_shadow.color", Color.darkGray);
		putColorParam(true, "menu.text.color.disable2", "tm.menu.text.disable.color", Color.lightGray);

		if (getParameter("tm.menu.image.left") != null) {
			Image leftImage = loadImage(getParameter("tm.menu.image.left").trim());

			settings.put("menu.image.left", leftImage);
		}
		if (getParameter("tm.menu.image.right") != null) {
			Image rightImage = loadImage(getParameter("tm.menu.image.right").trim());

			settings.put("menu.image.right", rightImage);
		}
	}


	/**
	 * Initialize the list of dynamic data functions (DynamicDataFunction)
	 */
	private void initDynamicFunctions() {
		String functionList = getParameter("tm.functionalValues");

		if (functionList == null) {
			return;
		}

		FastVector dynamicList = new FastVector(10, 10);
		String[] functionNames = Statics.parseStrings(functionList, ",");

		// tm.functionDef.<name> is a comma list whose first token is a class in package fenrevel;
		// the whole list and the name go to init. A missing definition or class skips that
		// function.
		for (int i = 0; i < functionNames.length; i++) {
			String initData = getParameter("tm.functionDef." + functionNames[i]);

			if (initData == null) {
				System.err.println("ERROR: missing definition for " + functionNames[i]);
				continue;
			}
			String[] tokens = Statics.parseStrings(initData, ",");
			Class dynamicClass = loadDynamicFunctionClass(tokens[0]);

			if (dynamicClass == null) {
				continue;
			}
			try {
				DynamicDataFunction function =
						(DynamicDataFunction) dynamicClass.newInstance();

				function.init(functionNames[i], tokens, this);
				dynamicList.addElement(function);
			} catch (Exception x) {
				System.err.println("ERROR: problem initializing DynamicDataFunction " + tokens[0] + ": " + x);
			}
		}

		// The list is stored only when at least one function loaded.
		if (dynamicList.size() > 0) {
			settings.put(Statics.DYNAMIC_FUNCTIONS, dynamicList);
		}
	}


	/**
	 * Load the Class for the DynamicDataFunction with the specified name.
	 * @param name the name of the DynamicDataFunction class
	 */
	private Class loadDynamicFunctionClass(String name) {
		// Classes are cached in settings under their short name.
		Class c = (Class) settings.get(name);

		if (c == null) {
			try {
				c = Class.forName("fenrevel." + name);
				settings.put(name, c);
			} catch (Exception x) {
				System.err.println("ERROR: can't find DynamicDataFunction class " + name + ": " + x);
				return null;
			}
		}
		return c;
	}


	/**
	 * Update the applet with sample data for debugging and demoing.
	 */
	private void generateSampleData(TreeMapData treeMap, GroupDefinitionInterface gd, int numData) throws Exception {
		Random random = new Random();
		// A seed makes the generated data repeatable.
		String seed = parseVersion(hcVersion, 4, "tm.sample_data.random", null, this);

		if (seed != null) {
			random.setSeed(Integer.parseInt(seed));
		}

		String[] actions = gd.parseMenuActions(parseVersion(hcVersion, 4, "tm.cell.menu_actions", null, this));

		settings.put(Statics.CELL_MENU_ACTIONS, actions);

		String values =
				parseVersion(hcVersion, 4, "tm.sample_data.value_defs", null, this);

		// tm.sample_data.value_defs is "min,max[,enum]|..." with one entry per tm.value_names
		// entry, in order.
		FastStringTokenizer fst1 = new FastStringTokenizer(values, "|");
		double[][] minMax = new double[fst1.countTokens()][2];
		String[][] enumValues = new String[minMax.length][];
		String[] valNames = Statics.parseStrings(getParameter("tm.value_names"), "|");
		int counter = 0;

		for (int j = 0; j < minMax.length; j++) {
			FastStringTokenizer fst = new FastStringTokenizer(fst1.nextToken().trim(), ",");

			minMax[j][0] = Double.valueOf(fst.nextToken().trim()).doubleValue();
			minMax[j][1] = Double.valueOf(fst.nextToken().trim()).doubleValue();
			// Stores the width instead of max: "10,30" gives {10,20}, so values fall in [10,30).
			minMax[j][1] -= minMax[j][0];
			if (fst.hasMoreTokens()) {
				enumValues[j] = parseEnumValues(fst.nextToken().trim());
				treeMap.newDataType(valNames[j] + "|TEXT|ENUM");
			} else {
				enumValues[j] = null;
				treeMap.newDataType(valNames[j] + "|NUMBER");
				// counter sizes dyn_val, which holds only the numeric attributes.
				counter++;
			}
		}

		treeMap.newDataType("TITLE|TEXT");
		treeMap.newDataType("DESC|TEXT");

		String optional = parseVersion(hcVersion, 4, "tm.sample_data.optional_text", null, this);
		String[][] optionalNames = null;

		if (optional != null) {
			fst1 = new FastStringTokenizer(optional, "|");
			optionalNames = new String[fst1.countTokens()][2];
			for (int i = 0; i < optionalNames.length; i++) {
				String val = fst1.nextToken();
				// Entries are "name`DATE" or "name`label".
				optionalNames[i][0] = val.substring(0, val.indexOf('`'));
				optionalNames[i][1] = val.substring(val.indexOf('`') + 1);
				if (optionalNames[i][1].equals("DATE")) {
					treeMap.newDataType(optionalNames[i][0] + "|DATE|yyyy.MM.dd|MM.dd.yyyy");
				} else {
					treeMap.newDataType(optionalNames[i][0] + "|TEXT");
				}
			}
		}
		treeMap.finishDataTypes();
		int auxDataIndex = 0;

		for (int i = 0; i < numData; i++) {
			FastHashtable auxData = new FastHashtable(7);
			auxData.put("TITLE", "Sample " + i);
			auxData.put("DESC", "This is a sample piece of data.");

			if( (i == 42) && (numData == 43))
			{
				auxData.put("TITLE", "Alex");
				auxData.put("DESC", "The official master of treemaps and creator of the paradigm-shifting magnificence which is Honeycomb, he is a man entirely without hubris." );
			}
			else if( (i == 37) && (numData == 38) )
			{
				auxData.put("TITLE", "Robin");
				auxData.put("DESC", "Master of Python and creator of the support applets, he would like nothing better than to spend the rest of his life building speakers and tube amps." );
			}
			if (optionalNames != null) {
				for (int j = 0; j < optionalNames.length; j++) {
					if (optionalNames[j][1].equals("DATE")) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
						Date now = new Date();
						// The cast keeps only the low 32 bits of the random long, so the generated
						// dates fall within about 24.8 days before or after now.
						Date randomDate = new Date(now.getTime() + (int) random.nextLong());

						auxData.put(optionalNames[j][0], sdf.format(randomDate));
					} else {
						auxData.put(optionalNames[j][0], optionalNames[j][1] + " " + i);
					}
				}
			}

			double[] dyn_val = new double[counter];
			int index = 0;
			double rand;

			for (int j = 0; j < minMax.length; j++) {
				rand = random.nextDouble() * minMax[j][1] + minMax[j][0];

				if (enumValues[j] != null) {
					// A one-entry list gives the name plus the number, such as "colors3".
					rand = Math.round(rand);
					if (enumValues[j].length == 1) {
						auxData.put(enumValues[j][0], enumValues[j][0] + (int) rand);
					} else {
						// The index is rand + 1 - min, so with min 0 a draw of 2 picks
						// enumValues[3]; an index past the list gives "other".
						int arg = (int) rand + (1 - (int) minMax[j][0]);

						if (arg < enumValues[j].length) {
							auxData.put(enumValues[j][0], enumValues[j][arg]);
						} else {
							auxData.put(enumValues[j][0], "other");
						}
					}
				} else {
					dyn_val[index++] = rand;
				}
			}

			try {
				// A failed insert is printed and generation continues.
				treeMap.insert(auxData, dyn_val, null);
			} catch (Exception x) {
				System.out.println(x);
			}
		}

	}

	private String[] parseEnumValues(String val) {
		// "color" with "red|blue" gives ["color","red","blue"]; without the parameter the result
		// is ["color"].
		String test = getParameter("tm.sample_data.enum_values." + val);
		String[] ret;

		if (test == null) {
			ret = new String[1];
		} else {
			FastStringTokenizer fst = new FastStringTokenizer(test, "|");

			ret = new String[fst.countTokens() + 1];
			for (int i = 1; i < ret.length; i++) {
				ret[i] = fst.nextToken().trim();
				ret[i] = Statics.doCharSubstitution(ret[i]);
			}
		}
		ret[0] = val;
		return ret;
	}

	// sets the modified flag of a leaf node; groups are ignored
	private void setNodeModified(Node node, boolean flag) {
		if (!node.isGroup()) {
			// Locked on the list so readers copying modifiedNodes see whole updates.
			synchronized (treeMapPanel.modifiedNodes) {
				treeMapPanel.setModifiedFlag(node, flag);
			}
		}
	}

}// end of FieldApplet class
