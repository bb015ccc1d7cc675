package fenrevel;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

/**
 * The class implements a thread that sends the cell data as XML to a
 * server URL and displays the result page whose URL the server returns.
 */
class ExportTask implements Runnable {

	public static final int EXPORT_ALL = 1;
	public static final int EXPORT_ALL_VIS = 2;
	public static final int EXPORT_TRACK = 3;
	public static final int EXPORT_TRACK_VIS = 4;
	public static final int EXPORT_GROUP = 5;
	public static final int EXPORT_UPDATED_CELLS = 6;
	public static final int EXPORT_ALL_VIS_UPDATED_CELLS = 7;

	public static final boolean DEBUG = false;

	String exportOption;
	String exportFormat;
	String mailTo;
	String optionString;
	int hcVersion[];
	HCDataInterface data;
	String serverUrl;
	ProgressDialog progress;
	NodeInterface group; //group to export

	URL_IO connection;
	PrintWriter writer;
	Hashtable nameMap;
	Hashtable excludedNames;
	SupportApplet applet;
	String encoding;
	String contentType = null;

	static final String CELL_OPEN = "<CELL ";

	/**
	     * Attribute constructor
	     * @param exportOpt	option of export
	     * @param exportFmt	format of export
	     * @param eMailTo	e-mail address, or null
	     * @param optionString  to be passed along
	     * @param hcVersion	    version information
	     * @param hcData		     data to export
	     * @param servUrl		     to export data
	     * @param theProgress	            to report back, or null
	     * @param dataNameMap	names to use in the XML output
	     * @param optionalDataNameMap	names excluded from the export
	     */
	public ExportTask(String exportOpt, String exportFmt, String eMailTo,
			String optionString, int hcVersion[], HCDataInterface hcData,
			String servUrl, ProgressDialog theProgress, Hashtable dataNameMap,
			Hashtable optionalDataNameMap, SupportApplet applet,
			String encoding, String contentType) {
		initialize(exportOpt, exportFmt, eMailTo, optionString, hcVersion,
				hcData, servUrl, theProgress, null, dataNameMap,
				optionalDataNameMap, applet, encoding, contentType);
	}

	/**
	     * Attribute constructor
	     * @param exportOpt	option of export
	     * @param exportFmt	format of export
	     * @param eMailTo	e-mail address, or null
	     * @param optionString	to be passed along
	     * @param hcVersion	version information
	     * @param hcData		data to export
	     * @param servUrl	to export data
	     * @param theProgress	to report back, or null
	     * @param node	group to export, or null
	     * @param dataNameMap	names to use in the XML output
	     * @param optionalDataNameMap	names excluded from the export
	     */
	public ExportTask(String exportOpt, String exportFmt, String eMailTo,
			String optionString, int hcVersion[], HCDataInterface hcData,
			String servUrl, ProgressDialog theProgress, NodeInterface node,
			Hashtable dataNameMap, Hashtable optionalDataNameMap,
			SupportApplet applet, String encoding, String contentType) {
		initialize(exportOpt, exportFmt, eMailTo, optionString, hcVersion,
				hcData, servUrl, theProgress, node, dataNameMap,
				optionalDataNameMap, applet, encoding, contentType);
	}

	/**
	     * Sets the attributes
	     * @param exportOpt	option of export
	     * @param eFmt	format of export
	     * @param tMail	e-mail address, or null
	     * @param optionStr	to be passed along
	     * @param v	version information
	     * @param iData		data to export
	     * @param servUrl	to export data
	     * @param thewProgress	to report back, or null
	     * @param node	group to export, or null
	     * @param dataNameMap	names to use in the XML output
	     * @param optionalDataNameMap	names excluded from the export
	     */
	public void initialize(String exportOpt, String eFmt, String tMail,
			String optionStr, int v[], HCDataInterface iData, String servUrl,
			ProgressDialog thewProgress, NodeInterface node,
			Hashtable dataNameMap, Hashtable optionalDataNameMap,
			SupportApplet applet, String encoding, String contentType) {
		exportOption = exportOpt;
		exportFormat = eFmt;
		mailTo = tMail;
		optionString = optionStr;
		hcVersion = v;
		data = iData;
		serverUrl = servUrl;
		progress = thewProgress; // a progressDialog or null
		group = node; //for export of a subgroup
		nameMap = dataNameMap;
		excludedNames = optionalDataNameMap;
		this.applet = applet;
		this.encoding = encoding;
		this.contentType = contentType;
	}

	/**
	      if progress is not null, update it
	    */
	private void reportStatus(String status, double portion) {
		if (progress != null)
			progress.updateStatus(status, portion);
	}

	/** close progress (if not null) */
	private void closeProgress() {
		if (progress != null)
			progress.close();
	}

	/** convert the input string to an XML-ized name */
	private String toXmlName(String st) {
		StringBuffer buf = new StringBuffer(st);
		if (!Character.isLetter(buf.charAt(0)))
			buf.insert(0, 'x');
		for (int i = 0; i < buf.length(); i++) {
			if (!Character.isLetterOrDigit(buf.charAt(i)))
				buf.setCharAt(i, '_');
		}
		return buf.toString();
	}

	/** return the prefix and either the mapped name or an edited original name */
	private String prefixedName(String orig, String prefix) {
		String xmlName;
		if (nameMap != null && nameMap.get(orig) != null)
			xmlName = (String) nameMap.get(orig);
		else
			xmlName = toXmlName(orig);
		return (prefix + xmlName);
	}

	/**
	     * Main worker: sends the cells to the server, then displays the
	     * returned result URL.
	     */
	public void run() {
		BufferedReader reader = null;
		try {
			connection = new URL_IO(serverUrl, applet);
			if (contentType != null)
				connection.setContentType(contentType);
			writer = connection.getWriter(encoding);
			String[] names = data.getValueNames();
			String[] optionalNames = data.getOptionalNames();
			String[] typesArray = new String[optionalNames.length];
			int numAttribs = 0; //count values not in excludedNames
			String attribs = ""; // attribute definitions
			for (int i = 0; i < names.length; i++) {
				if (excludedNames.get(names[i]) == null) {
					attribs += "\n" + "<ATTRIB name=\""
							+ URL_IO.xmlEncode(prefixedName(names[i], ""))
							+ "\" type=\"double\"/>";
					++numAttribs;
				}
			}
			for (int i = 0; i < optionalNames.length; i++) {
				if (excludedNames.get(optionalNames[i]) == null) {
					// names starting with img are URLs, others are Strings
					typesArray[i] = ((optionalNames[i].indexOf("img") == 0) ? "url"
							: "string");
					attribs += "\n"
							+ "<ATTRIB name=\""
							+ URL_IO.xmlEncode(prefixedName(optionalNames[i],
									"x")) + "\" type=\"" + typesArray[i]
							+ "\"/>";
					++numAttribs;
				}
			}
			int choice = Integer.parseInt(exportOption);
			if (choice == EXPORT_ALL)
				exportOption = "All";
			else if (choice == EXPORT_ALL_VIS)
				exportOption = "AllVis";
			else if (choice == EXPORT_UPDATED_CELLS)
				exportOption = "UpdatedCells";
			else if (choice == EXPORT_ALL_VIS_UPDATED_CELLS)
				exportOption = "AllVisUpdatedCells";
			else if (choice == EXPORT_TRACK)
				exportOption = "Track";
			else if (choice == EXPORT_TRACK_VIS)
				exportOption = "TrackVis";
			else if (choice == EXPORT_GROUP)
				exportOption = "Group";
			String head = header() + "\n<ATTRIB_INFO count=\"" + numAttribs
					+ "\">" + attribs + "</ATTRIB_INFO>";
			writer.println(head);

			// now find the indexes for the names
			int[] valueIndexes = new int[names.length];
			for (int i = 0; i < valueIndexes.length; i++) {
				valueIndexes[i] = data.getValueIndex(names[i]);
			}
			int total;
			switch (choice) {
			case EXPORT_ALL:
				writeCells(data.getLeafArray(), names, valueIndexes,
						optionalNames, typesArray);
				break;
			case EXPORT_ALL_VIS:
				total = countTrackedCells(data.getDisplayRoot(), false);
				writeTrackedCells(data.getDisplayRoot(), names, valueIndexes,
						optionalNames, typesArray, total, 0, false);
				break;
			case EXPORT_TRACK:
				writeCells(data.getTrackedLeaves(), names, valueIndexes,
						optionalNames, typesArray);
				break;
			case EXPORT_TRACK_VIS:
				total = countTrackedCells(data.getDisplayRoot(), false);
				writeTrackedCells(data.getDisplayRoot(), names, valueIndexes,
						optionalNames, typesArray, total, 0, true); // just the tracked ones
				break;
			case EXPORT_GROUP:
				total = countTrackedCells(group, false);
				writeTrackedCells(group, names, valueIndexes, optionalNames,
						typesArray, total, 0, false);
				break;
			case EXPORT_UPDATED_CELLS:
				writeCells(data.getModifiedLeaves(), names, valueIndexes,
						optionalNames, typesArray);
				break;
			case EXPORT_ALL_VIS_UPDATED_CELLS:
				total = countModifiedCells(data.getDisplayRoot(), false);
				writeModifiedCells(data.getDisplayRoot(), names, valueIndexes,
						optionalNames, typesArray, total, 0, true); // just the modified ones
				break;
			}
			writer.println("</DATA></HC_EXPORT>");
			writer.flush();
			writer.close();
			reportStatus("Waiting for server to process data...", 0.5);
			reader = connection.getReader();
			StringBuffer result = new StringBuffer();
			char[] block = new char[1024];
			int numChars = 0;
			try { // read -1 if no more, nonnegative # if read block
				while (numChars >= 0) {
					numChars = reader.read(block, 0, block.length);
					if (numChars > 0)
						result.append(block, 0, numChars);
				}
			} catch (Exception io) {
				System.out.println("Export error: " + io.getMessage());
				reportStatus("IO Error while reading result url from server",
						1);
				Thread.sleep(4000);
				throw io;
			}
			if (result.length() <= 0) {
				System.out.println("Export error: No server result url returned");
				reportStatus("IO Error: no result URL returned by server", 1);
				Thread.sleep(4000);
				throw new Exception(
						"Export error: No server result url returned");
			}
			reportStatus("Processing complete.  Displaying result.", 1);
			Thread.sleep(500);
			applet.getAppletContext().showDocument(
					new URL(result.toString().trim()), "_blank");
		} catch (InterruptedException interrupted) {
			interrupted.printStackTrace(System.out);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {
			closeProgress();
			try {
				if (writer != null)
					writer.close();
			} catch (Exception e) {
			}
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
			}
		}
	}

	/** format an XML cell line on a single line viz. <CELL ...some fields...  /> */
	private String cellXml(NodeInterface node, String[] names,
			int[] valueIndexes, String[] optionalNames, String[] typesArray) {
		String xml = CELL_OPEN;
		for (int j = 0; j < names.length; j++) {
			if (excludedNames.get(names[j]) == null) {
				double val = node.getValue(valueIndexes[j]);
				if (val == NodeInterface.NO_VALUE)
					// empty attribute for a missing value
					xml += URL_IO.xmlEncode(prefixedName(names[j], "")) + "=\""
							+ "\" ";
				else
					// note trailing space
					xml += URL_IO.xmlEncode(prefixedName(names[j], "")) + "=\""
							+ val + "\" ";
			}
		}
		for (int j = 0; j < optionalNames.length; j++) {
			if (excludedNames.get(optionalNames[j]) == null) {
				String val;
				Object tempObj = node.getData(optionalNames[j]);
				if (tempObj != null) {
					if (typesArray[j].charAt(0) == 'u')
						tempObj = data.getNodeImagePath((Integer) tempObj);
					else if (tempObj instanceof String || tempObj.toString() != null) {
					} else {
						tempObj = "";
					}
				} else
					tempObj = "";
				val = tempObj.toString(); // image path or string, so force to string
				xml += URL_IO.xmlEncode(prefixedName(optionalNames[j], "x"))
						+ "=\"" + URL_IO.xmlEncode(val) + "\" ";
			}
		}
		xml += "/>";
		return xml;
	}

	/** use the above cellXML formatter to write all the given cells */
	private void writeCells(NodeInterface[] leafList, String[] names,
			int[] valueIndexes, String[] optionalNames, String[] typesArray) {
		for (int i = 0; i < leafList.length; i++) {
			double portion = (double) i / leafList.length / 2;
			String xml = cellXml(leafList[i], names, valueIndexes,
					optionalNames, typesArray);
			reportStatus("Sending cell " + i + " to the server", portion);
			writer.println(xml);
		}
	}

	/** use the above cellXML formatter to write the leaves below node
	      @param node top node to export
	    * @param visibleOnly if true, leaves that are not tracked are skipped
	        @return number of leaves visited so far
	  */
	private int writeTrackedCells(NodeInterface node, String[] names,
			int[] valueIndexes, String[] optionalNames, String[] typesArray,
			int numTracked, int numSentSoFar, boolean visibleOnly) {
		if (node == null)
			return 0;
		if (!(node.isGroup() || node.isAutoGroup())) { //leaf
			numSentSoFar++;
			double portion = (double) numSentSoFar / numTracked / 2;
			String xml;
			if (visibleOnly && !node.isTracked()) {
				xml = "Skipping not visible cell " + numSentSoFar;
				reportStatus(xml, portion);
			} else { // tracked or we don't care because including all
				xml = cellXml(node, names, valueIndexes, optionalNames,
						typesArray);
				reportStatus("Sending cell " + numSentSoFar + " to the server",
						portion);
				writer.println(xml);
			}
		} else { // group, check descendents
			NodeInterface[] kids = node.getChildren();
			for (int i = 0; i < kids.length; i++) {
				numSentSoFar = writeTrackedCells(kids[i], names, valueIndexes,
						optionalNames, typesArray, numTracked, numSentSoFar,
						visibleOnly);
			}
		}
		return numSentSoFar;
	}

	/** use the above cellXML formatter to write the leaves below node
			  @param node top node to export
			* @param visibleOnly if true, leaves that are not modified are skipped
				@return number of leaves visited so far
		      */
	private int writeModifiedCells(NodeInterface node, String[] names,
			int[] valueIndexes, String[] optionalNames, String[] typesArray,
			int numModified, int numSentSoFar, boolean visibleOnly) {
		if (node == null)
			return 0;
		if (!(node.isGroup() || node.isAutoGroup())) { //leaf
			numSentSoFar++;
			double portion = (double) numSentSoFar / numModified / 2;
			String xml;
			if (visibleOnly && !node.isModified()) {
				xml = "Skipping not visible cell " + numSentSoFar;
				reportStatus(xml, portion);
			} else { // modified or we don't care because including all
				xml = cellXml(node, names, valueIndexes, optionalNames,
						typesArray);
				reportStatus("Sending cell " + numSentSoFar + " to the server",
						portion);
				writer.println(xml);
			}
		} else { // group, check descendents
			NodeInterface[] kids = node.getChildren();
			for (int i = 0; i < kids.length; i++) {
				numSentSoFar = writeModifiedCells(kids[i], names, valueIndexes,
						optionalNames, typesArray, numModified,
						numSentSoFar, visibleOnly);
			}
		}
		return numSentSoFar;
	}

	/** recursively find the number of leaves below node
	*
	* @param visibleOnly if true, only tracked leaves are counted
	*/
	public static int countTrackedCells(NodeInterface node,
			boolean visibleOnly) {
		if (node == null)
			return 0;
		if (!(node.isGroup() || (node.isAutoGroup()))) { //if leaf
			return ((!visibleOnly || node.isTracked()) ? 1 : 0);
		} else {
			NodeInterface[] kids = node.getChildren();
			int totKids = 0;
			for (int i = 0; i < kids.length; i++) {
				totKids += countTrackedCells(kids[i], visibleOnly);
			}
			return totKids;
		}
	}

	/** recursively find the number of leaves below node
	 *
	 * @param visibleOnly if true, only modified leaves are counted
	 */
	public static int countModifiedCells(NodeInterface node,
			boolean visibleOnly) {
		if (node == null)
			return 0;
		if (!(node.isGroup() || (node.isAutoGroup()))) { //if leaf
			return ((!visibleOnly || node.isModified()) ? 1 : 0);
		} else {
			NodeInterface[] kids = node.getChildren();
			int totKids = 0;
			for (int i = 0; i < kids.length; i++) {
				totKids += countModifiedCells(kids[i], visibleOnly);
			}
			return totKids;
		}
	}

	private String header() {
		return "<HC_EXPORT> <DATE value=\""
				+ new Date()
				+ "\"/>"
				+ "<HC_VERSION value=\""
				+ VersionManager.versionToString(hcVersion)
				+ "\"/>"
				+ "<HANDLING_INSTRUCTIONS>"
				+ "<EXPORT_OPT value=\""
				+ exportOption
				+ "\"/>"
				+ "<EXPORT_FMT value=\""
				+ exportFormat
				+ "\"/>"
				+ (mailTo != null ? "<MAIL_TO value=\"" + URL_IO.xmlEncode(mailTo) + "\"/>" : "") // manage empty field
				+ (optionString != null ? "<OPT_STR value=\""
						+ URL_IO.xmlEncode(optionString) + "\"/>" : "")
				+ "</HANDLING_INSTRUCTIONS>" + "<DATA>";
	}

}
