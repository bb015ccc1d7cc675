package fenrevel;

import java.awt.Color;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

/**
 * This loads CSV data over HTTP into TreeMapData and queues realtime update batches that are
 * applied later by loadRealtimeData.
 */
public class HTTPFlatFileDataLoaderAdv implements DataLoader {

	public static final String NODATA = "NULL";
	boolean debug;
	private boolean initialized = true;
	int errorCount = 0;
	char separator = ',';
	private Character placeholderChar = new Character((char)127);
	private String placeholderHeader = placeholderChar.toString();
	
	private int headerCount;
	private int dataTypeCount;
	private int valueCount;
	private int columnCount;
	
	//last server time - needed for real time data
	private long currentServerTime = 0;
	
	//name of the node id attribute used to match updates
	String nodeIdName;
	
	//realtime buffers
	FastHashtable bufferTable = new FastHashtable();
	private int fillIndex = 0;
	private int loadIndex = 0;
	Integer currentKey = null;
	//The age beyond which a record is removed
	private double maxAge = 10L * 1000L;
	//The age attribute to check
	private String ageAttribute;
	//The last time aging was performed
	private long lastAgeTime = System.currentTimeMillis();

	//holds one batch of realtime updates
	class NodeBuffer  {
		public final int STATE_EMPTY = 0;
		public final int STATE_FILLING = 1;
		public final int STATE_FILLED = 2;
		public final int STATE_IN_USE = 4;
		public final int STATE_RELEASED = 8;
		
		public FastVector deleteKeys;
		public FastVector addedNodes;
		public FastVector trackedNodes;
		public long serverTime;
		public int state;
		
		public NodeBuffer(long serverTime) {
			this.serverTime = serverTime;
			this.state = STATE_EMPTY;
			this.deleteKeys = new FastVector();
			this.addedNodes = new FastVector();
			this.trackedNodes = new FastVector();
		}
		
		/**
		 * The vectors are nulled, so a reset buffer cannot be filled or applied again.
		 */
		public void reset() {
			this.deleteKeys = null;
			this.addedNodes = null;
			this.trackedNodes = null;
			this.state = STATE_EMPTY;
		}
		
	}
	
	
	private void setupDataTypeCounts(String[] csvHeaders, String[] csvDataTypes) {
		
		//get the number of column headers
		this.headerCount = (csvHeaders == null ? 0 : csvHeaders.length);	
		//get the number of data types defined in the data type line
		this.dataTypeCount = (csvDataTypes == null ? 0 : csvDataTypes.length);	
		System.out.println("setupDataTypeCounts: Num data types (from CSV_DataTypes) = " + dataTypeCount);
		
		if (csvDataTypes != null) {

			String[] csvHeadersType = new String[headerCount];
			int num_match = 0;
			for (int i = 0; i < csvHeaders.length; i++) {
				int ind = csvHeaders[i].indexOf('|');
				if (ind != -1)
					csvHeadersType[i] = csvHeaders[i].substring(0,ind);
				else
					csvHeadersType[i] = csvHeaders[i];
				
				for (int j = 0; j < csvDataTypes.length; j++) {
					String tmp = csvDataTypes[j].substring(0,csvDataTypes[j].indexOf('|'));
					if (tmp.equals(csvHeadersType[i])) {
						num_match++;
						break;
					}
				}
			}
			
			// This sums to headers plus the declared types that match no header. For example, 5
			// headers and 4 declared types with 3 matches give 3 + 2 + 1 = 6. The extra slots hold
			// the unmatched declared types that setupDataTypes appends after the header columns.
			this.valueCount = num_match + (headerCount - num_match) + (dataTypeCount - num_match);
		}
		else
			this.valueCount = headerCount;
		
		// This reserves one more slot for the data type that setupDataTypes adds at the end under
		// this same condition.
		if (Statics.defaultStyle.equals(Statics.defaultLocale))
			this.valueCount += 1;
		
		this.columnCount = this.valueCount;
	}
	
	@Override
	public int loadGroup(FieldApplet FA, TreeMapData data, boolean debug, String group_name, String group_def) {
		// group_def is "url;key;flag", where a flag of t in either case means the stream is gzip.
		String[] group_def_strings = Statics.parseStrings(group_def, ";");
		String url_text = group_def_strings[0];
		String key = group_def_strings[1];
		boolean is_gzip = group_def_strings[2].toLowerCase().equals("t");
				
		int n = 0;
		BufferedReader in = null;

		try {
			in = openReader(FA, url_text, is_gzip);

			String tmp = FA.getParameter("CSV_separator");
			// Only a single-character CSV_separator is taken, and otherwise the current separator
			// stays.
			if (tmp != null && tmp.length() == 1)
				this.separator = tmp.charAt(0);

			tmp = FA.getParameter("CSV_DataTypes" + "." + group_name);
			String[] csvDataTypes = (tmp == null ? null : Statics.parseStrings(tmp,','));
			
			String[] group_headers = Statics.parseStrings(in.readLine(), separator);

			//count the data types from the headers and CSV_DataTypes
			setupDataTypeCounts(group_headers, csvDataTypes);

			int[] value_indices = new int[valueCount];
			int[] data_types = new int[valueCount];
			int num_fp_data_types = setupDataTypes(null, null, value_indices, group_headers, data, group_name, data_types, csvDataTypes);

			data.finishDataTypes(group_name);

			n = loadRecords(FA, data, null, null, debug, value_indices, num_fp_data_types, group_headers, null, null, in, group_name, key, data_types);

		} catch (Exception e) {
			System.err.println("DataLoader: error getting group data from '" + url_text + "'");
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				System.out.println("DataLoader: unable to close csv stream.");
			}
		}

		if (n == 0)
			System.out.println("There is no Honeycomb data to load.");
		return n;
	}

	public int load(FieldApplet FA, TreeMapData data, Macro macro, int img_w, int img_h, FastVector stringValues, boolean debug) {

		this.debug = debug;
		int n = 0;
		boolean gzip_load = false;
		
		String url_text = FA.getParameter("CSV_URL"); // URL of flat file
		String tmp = FA.getParameter("CSV_GZIP_URL");
		// CSV_GZIP_URL overrides CSV_URL and switches to gzip reading.
		if (tmp != null) {
			url_text = tmp;
			gzip_load = true;
		}
		String[] value_names = Statics.parseStrings(FA.getParameter("tm.value_names"), "|");
		String[] optional_names = Statics.parseStrings(FA.getParameter("tm.optional_names"), "|");
		String[] optional_defaults = Statics.parseStrings(FA.getParameter("tm.optional_values"), "|");

		BufferedReader in = null;

		try {
			in = openReader(FA, url_text, gzip_load);

			tmp = FA.getParameter("CSV_separator");
			if (tmp != null && tmp.length() == 1)
				this.separator = tmp.charAt(0);


			tmp = FA.getParameter("CSV_DataTypes" + "." + "cells");
			String[] csvDataTypes = (tmp == null ? null : Statics.parseStrings(tmp,','));
			
			String[] csvHeaders = Statics.parseStrings(in.readLine(), separator);
			//parse header here
			for (int i = 0; i < csvHeaders.length; i++) {
				String header_name = parseHeaderName(csvHeaders[i]);
				if (header_name == null) {
					csvHeaders[i] = placeholderHeader;
					System.out.println("Warning: empty column header, column " + i + " will be screened");
				} else
					csvHeaders[i] = header_name;
			}
			
			//count the data types from the headers and CSV_DataTypes
			setupDataTypeCounts(csvHeaders, csvDataTypes);

			//whether or not any of the value_names are used
			boolean[] value_names_used = new boolean[value_names.length];

			int[] value_indices = new int[valueCount];
			int[] data_types = new int[valueCount];
			int num_fp_data_types = setupDataTypes(value_names, value_names_used, value_indices, csvHeaders, data, null, data_types, csvDataTypes);

			// Optional names get IMAGE_PATH types. Their values are filled per node from the
			// optional_values patterns.
			for (int i = 0; i < optional_names.length; ++i)
				data.newDataType(optional_names[i] + "|" + "IMAGE_PATH", null);
		
			data.finishDataTypes(null);
				
			n = loadRecords(FA, data, macro, stringValues, debug, value_indices, num_fp_data_types, csvHeaders, optional_names, optional_defaults, in, null, null, data_types);

		} catch (Exception e) {
			String outStr = url_text;

			System.err.println("DataLoader: error getting data from '" + outStr + "'");
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				System.out.println("DataLoader: unable to close csv stream.");
			}
		}
		
		if (n == 0)
            System.out.println("There is no Honeycomb data to load.");
        
		return n;
	}

	public long getCurrentServerTime()
	{
		return currentServerTime;
	}
	
	/**
	 * Buffers are consumed in fill order through loadIndex. On a missing or unfinished buffer this
	 * returns null without advancing, so the same index is tried again on the next call.
	 * currentKey records the key of the buffer handed out, for releaseNodeBuffer.
	 */
	public synchronized NodeBuffer getNextNodeBuffer() {
		this.currentKey = new Integer(this.loadIndex);
		//Try and get the next buffer for this..
		NodeBuffer nextBuffer = (NodeBuffer)bufferTable.get(this.currentKey);
		//Check if we got one - if we didn't thats bad.
		if (nextBuffer == null)
		{
			System.out.println("Warning: RealTimeNodes[" + this.loadIndex + "] not in RTNodeTable");
			return nextBuffer;
		}

		//Check if the state is fill .. it should be FILLED
		if (nextBuffer.state != nextBuffer.STATE_FILLED)
		{
			System.out.println("Warning: RealTimeNodes[" + this.loadIndex + "] not done with Fill");
			return null;
		}
		if (Statics.INSTRUMENT_LEVEL3)
			System.out.println("RT Load Index: " + this.loadIndex);
		//Increment the index
		this.loadIndex++;
		//Set the state to in use
		nextBuffer.state = nextBuffer.STATE_IN_USE;
		//return the nextBuffer
		return nextBuffer;
	}
	
	public synchronized void releaseNodeBuffer(NodeBuffer currentBuffer)
	{
		currentBuffer.state = currentBuffer.STATE_RELEASED;
		if (Statics.INSTRUMENT_LEVEL3)
			System.out.println("RT Load Done.");
					
		//Clear out the buffer
		currentBuffer.reset();
		// This removes by currentKey, the key of the last buffer handed out. Each release must
		// follow its matching get before another get.
		bufferTable.remove(this.currentKey);
	}
		
	//applies the next filled realtime buffer to the data
	public boolean loadRealtimeData(FieldApplet FA, TreeMapData data)
	{
		boolean nodes_added = false;
		boolean nodes_removed = false;
		boolean nodes_aged = false;
		
		//check if there is a buffer
		NodeBuffer buffer = getNextNodeBuffer(); 
		if (buffer == null) 
			return false;
		
		//time elapsed since the last aging
		long ageifyTimeMillis = 0L; 
		//check if there is an age attribute
		try {
			//stops if :
			//no age interval was given
			//no age attribute was given
			//the attribute id was not found.
			if ((maxAge > 0) && (ageAttribute != null) && (ageAttribute.length() > 0)) {
				DataType dt = data.getDataType(ageAttribute, null);
				//value index of the age attribute
				int age_attrib_id = dt.getValueStoreIndex();
				NodeInterface[] leaves = FA.getLeafArray();
				//get the current time
				long currentTime = System.currentTimeMillis();
				//get the time to ageify the nodes
				ageifyTimeMillis = currentTime - lastAgeTime;
				//update the last ageify time
				lastAgeTime = currentTime;
				// Elapsed time is turned into days, so age values and maxAge are in days. For
				// example, 86,400,000 ms gives 1.0.
				double ageifyTimeDays = ((double)ageifyTimeMillis) / 1000.0/*ms to s*/ / 60.0/*s to minutes*/ / 60.0/*minutes to hours*/ / 24.0 /*hours to days*/;
				for (int i = 0; i < leaves.length; i++)
				{
					double age = leaves[i].getValue(age_attrib_id);
					// NEGATIVE_INFINITY is what parseValue returns for an unreadable value, so
					// such leaves are never aged.
					if (age != Double.NEGATIVE_INFINITY)
					{
						double newAge = age + ageifyTimeDays;
						leaves[i].setValue(age_attrib_id, newAge);
						// A tracked leaf past maxAge is taken off the tracked list before
						// data.delete drops the aged records.
						if (newAge > maxAge && (leaves[i].getData("_TRACK_IMG") != null || leaves[i].getData("_TRACK_COL") != null))
							FA.removeTrackedCell((Node)leaves[i]);
					}
				}
				nodes_aged = true;
				int deleted = data.delete(age_attrib_id, maxAge, 1);
                dt = null;
				nodes_removed = (deleted > 0);
			}
		} catch (Exception e) {
			//age attribute threw an exception
			System.err.println("Error in aging nodes: " + e.getMessage() + "; age_attrib_id is '" + ageAttribute + "'.");
			if (Statics.INSTRUMENT_LEVEL2)
				e.printStackTrace();
		}
		
		//delete nodes
		if (buffer.deleteKeys.size() > 0)
		{
			//delete the nodes from the group
			DataType dt = data.getDataType(nodeIdName, null);
			int nodeID_attrib_id = dt.getValueStoreIndex();
			for (int i = 0; i < buffer.deleteKeys.size(); i++)
			{	
				Node nodeToDelete = data.deleteFirst(nodeID_attrib_id, (Double)buffer.deleteKeys.elementAt(i));
				//remove the node from the tracked list (a key may name no cell, e.g. an UPDATE's new cell)
				if (nodeToDelete != null) FA.removeTrackedCell(nodeToDelete);
			}
			
			if (Statics.INSTRUMENT_LEVEL3)
				System.out.println("Removed " + buffer.deleteKeys.size() + " nodes");
			buffer.deleteKeys.removeAllElements();
			nodes_removed = true;
		}

		if (nodes_removed) //update data array in case there aren't nodes to add
			data.updateArrayAfterDelete();
		
		//add nodes
		if (buffer.addedNodes.size() > 0)
		{
			//insert all of the nodes from this view
			for (int i = 0; i < buffer.addedNodes.size(); i++)
			{
				data.insert((Node)buffer.addedNodes.elementAt(i),null/*group_name*/);
			}
			if (Statics.INSTRUMENT_LEVEL3)
				System.out.println("Added " + buffer.addedNodes.size() + " nodes");
			buffer.addedNodes.removeAllElements();
			//update data array
			data.updateArray(); 
			nodes_added = true;
		}
		
		//add tracked nodes
		if (buffer.trackedNodes.size() > 0) {
			for (int i = 0; i < buffer.trackedNodes.size(); i++)
			{
				Node Newtrackednode = (Node)buffer.trackedNodes.elementAt(i);
				FA.addTrackedCell(Newtrackednode);
			}
			if (Statics.INSTRUMENT_LEVEL3)
				System.out.println("Tracked " + buffer.trackedNodes.size() + " nodes");
			buffer.trackedNodes.removeAllElements();
		}

		//clean up
		releaseNodeBuffer(buffer);
		
		return (nodes_added || nodes_removed || nodes_aged);
	}
	
	// Reads one batch of realtime data (server time, an optional delete line,
	// the OP header and ADD/UPDATE records) into a new node buffer.
	public boolean getRealtimeData(FieldApplet FA, TreeMapData data, FastVector stringValues, int img_w, String nodeIdAttribute, double age_interval, String ageAttribute, String url, boolean is_gzip, char sep, boolean debug) {

		//set the tracking data to the easy to get to places
		nodeIdName = nodeIdAttribute;
		maxAge = age_interval;
		this.ageAttribute = ageAttribute;
		this.lastAgeTime = lastAgeTime;
		//determine if aging applies
		boolean ageifyNodes = ((age_interval > 0) && (ageAttribute.length() > 0));
		
		//determine if there are deletes or added
		boolean nodes_removed = false;
		boolean nodes_added = false;

		this.debug = debug;
		BufferedReader in = null;
		try {
			in = openReader(FA, url, is_gzip);
			this.separator = sep;
			//first line is server time
			String clockTime = in.readLine();
			// With no server time there is no batch. Only the aging setting decides whether a
			// repaint is reported.
			if (clockTime == null || (clockTime = clockTime.trim()).length() == 0) {
				return ageifyNodes;
			} else {
				try {
					currentServerTime = Long.valueOf(clockTime).longValue();
				} catch (Exception e) {
					throw new IOException("getRealtimeData: Expected server time got: " + clockTime);
				}
			}
			// The key is taken before reading, but the buffer is put in the table and fillIndex
			// advanced only once the batch is fully read. A batch that throws leaves no entry and
			// no gap in the keys.
			Integer currentFillKey = new Integer(this.fillIndex);
			if (Statics.INSTRUMENT_LEVEL3)
				System.out.println("RT Fill Index: " + this.fillIndex);
			//Create a new real-time buffer
			NodeBuffer currentBuffer = new NodeBuffer(currentServerTime);
			currentBuffer.state = currentBuffer.STATE_FILLING;
			
			// the second line should be a csv header (unless there is nothing to add)
			// it can also be a delete header
			String currentLine = in.readLine();
			//nothing more to read
			if (currentLine == null || (currentLine = currentLine.trim()).length() == 0) {
				currentBuffer.state = currentBuffer.STATE_FILLED;
				if (Statics.INSTRUMENT_LEVEL3)
					System.out.println("RT Fill Done.");
				//Add the current buffer to the table
				bufferTable.put(currentFillKey,currentBuffer);
				this.fillIndex++;
				return ageifyNodes;
			}
			
			String[] strings = Statics.parseStrings(currentLine, String.valueOf(this.separator), true, true);
			// A delete line is the word delete followed by ids. A non-numeric id throws and aborts
			// the whole batch through the outer catch.
			if (strings[0].equalsIgnoreCase("delete")) {
				//we do have nodes to delete
				for (int i = 1; i < strings.length; i++) {
					Double nodeIdValue = Double.valueOf(strings[i]);
					currentBuffer.deleteKeys.addElement(nodeIdValue);
				}
				//get the next line
				currentLine = in.readLine();
				//but if its empty return
				if (currentLine == null || (currentLine = currentLine.trim()).length() == 0) {
					currentBuffer.state = currentBuffer.STATE_FILLED;
					if (Statics.INSTRUMENT_LEVEL3)
						System.out.println("RT Fill Done.");
					//Add the current buffer to the table
					bufferTable.put(currentFillKey,currentBuffer);
					this.fillIndex++;
					return (ageifyNodes || currentBuffer.deleteKeys.size() > 0);
				}
			}
			
			// OP,....
			strings = Statics.parseStrings(currentLine, String.valueOf(this.separator), true, true);
			if (!strings[0].equalsIgnoreCase("OP")) {
				throw new IOException("getRealtimeData: Expected a csv header got: " + currentLine);
			}
			
			int idAttributeIndex = -1;
			DataType[] dataTypesArray = new DataType[strings.length - 1]; //minus one for the OP
			FastHashtable dataTypeUnion = new FastHashtable();
			String unknownDataTypes = "";
			
			Integer dataTypeHits = new Integer(0);
			int placeholderInd = 0;
			//minus one for the OP at the beginning of the list
			for (int i = 0; i < strings.length - 1; i++) {

				String headerVal = parseHeaderName(strings[i + 1]);
				if (headerVal == null) {
					placeholderInd++;
					// Empty headers get the same numbered placeholder names that setupDataTypes
					// gave them at the first load. They therefore resolve to those screened types.
					strings[i + 1] = placeholderHeader + Integer.toString(placeholderInd);
					System.out.println("Warning: empty column header, column " + (i + 1) + " will be screened");
				} else
					strings[i + 1] = headerVal;

				DataType type = data.getDataType(strings[i + 1], null);
				dataTypesArray[i] = type;
				//if the type is unknown
				if (type == null)
					unknownDataTypes += " " + strings[i + 1];
				else {
					boolean screened = type.isScreened();
					//check if it is the id
					if (nodeIdAttribute.equalsIgnoreCase(strings[i + 1])) {
						idAttributeIndex = i;
					}
					//if its unused continue
					if (screened)
						continue;
					
					//record the data type as present
					dataTypeUnion.put(type.getName(), dataTypeHits);
				}
			}
			
			//if we've got unknowns throw and error
			if (unknownDataTypes.length() != 0)
				throw new IOException("getRealtimeData: Unknown csv column name(s): " + unknownDataTypes);
			//if we didn't hit an id attribute name throw an error
			if (idAttributeIndex == -1)
				throw new IOException("getRealtimeData: No node identifier attribute name found in the csv header.  Expected to find: " + nodeIdAttribute);

			String unpresentDataTypes = "";
			//check if we hit all of the data types
			String[] datatypes = data.getDataTypeNames(null);
			for (int i = 0; i < datatypes.length; i++) {
				// Every known type that is not screened must have a column in this header, or the
				// batch is rejected.
				if (dataTypeUnion.containsKey(datatypes[i]) == false && !data.getDataType(datatypes[i], null).isScreened())
					unpresentDataTypes += " " + datatypes[i];
			}
			if (unpresentDataTypes.length() != 0)
				throw new IOException("getRealtimeData: Missing csv column name(s): " + unpresentDataTypes);

			FastHashtable indexedStrings = new FastHashtable(33);
			NodeInterface[] trackedLeaves = FA.getTrackedLeaves();
			int records = 0;
			
			while ((currentLine = in.readLine()) != null) {
				//clean up the text
				currentLine = currentLine.trim();
				
				//if it is empty break
				if (currentLine.length() == 0)
					break;
				records++;
				
				// Slot 0 holds the OP value, and slot i+1 lines up with dataTypesArray[i].
				String[] elements = new String[dataTypesArray.length + 1]; //add the slot for the OP
				// A quoted field may span several lines, so this can consume further lines from
				// the reader.
				int numRead = readCsvRecord(currentLine, in, elements, elements.length, this.separator);
				for (int i = numRead; i < elements.length; ++i)
						elements[i] = null;

				boolean operationADD = elements[0].equalsIgnoreCase("ADD");
	            boolean operationUPDATE = elements[0].equalsIgnoreCase("UPDATE");
				
	            if (!operationADD && !operationUPDATE) {
	            	System.out.println("getRealtimeData: Skipping csv line.  Unexpected operation for csv record # " + records + ". Expected ADD or UPDATE and got " + elements[0] + " instead.");
	            	continue;
				}
	            
	            Node newNode = null;
	            //Makes a node with the current values
	            try {
	            	newNode = createNode(FA, data, indexedStrings, stringValues, img_w, elements, dataTypesArray, currentBuffer.trackedNodes, debug);
	            } catch (Exception e) {
	            	//  Suppress error message over 10
	            	if (records <= 10) {
	            		System.err.println("getRealtimeData: error in record # " + records + " " + e.getMessage());
	            		e.printStackTrace();
	            		continue;
	            	} else if (records == 11)
	            		System.err.println("getRealtimeData: There are more than 10 lines with errors. Further error messages will be supressed.");
	            	continue;
	            }
	            
	            //Adds the node to the list of added vertices
	            if (operationADD) {
            		currentBuffer.addedNodes.addElement(newNode);
            		continue;
	            } else { //ie UPDATE must be add/delete
	            	//add this to the delete tables
	            	currentBuffer.deleteKeys.addElement(new Double(newNode.getValue(dataTypesArray[idAttributeIndex].getValueStoreIndex())));
	            	//then add the node to the list of added vertices
	            	currentBuffer.addedNodes.addElement(newNode);
	            }
	            
            	// If the search throws, the node counts as tracked, so tracking is not copied from
            	// existing leaves.
            	boolean isTracked = true;
            	try {
            		// createNode has already added the node here if the record carried a tracking
            		// column.
            		isTracked = (currentBuffer.trackedNodes.indexOf(newNode) == -1 ? false : true);
            	} catch (Exception tre) {
            		System.out.println("getRealtimeData: tracked nodes search failed! Skipping tracking deterction for this csv record # " + records);
            	}
				//check if a tracked node matched this node and set the tracking data
            	//only bother if its not currently tracked
				if (!isTracked) {
	            	//then get the value to search for
	            	double script_id = newNode.getValue(nodeIdAttribute);
					// Tracking carries over from any tracked leaf with the same id value. An image
					// mark takes precedence over a colour mark.
					for (int j = 0; j < trackedLeaves.length; j++) {
						double node_label = trackedLeaves[j].getValue(nodeIdAttribute);
						if (script_id == node_label) {
							//if its tracked with an image then now its tracked with an image
							if (trackedLeaves[j].getData("_TRACK_IMG") != null) {
								isTracked = true;
								newNode.putData("_TRACK_IMG",(Image)FA.settings.get(Statics.TRACK_IMAGE_SETTING));
							//else if its tracked with a color then now its tracked with a color
							} else if (trackedLeaves[j].getData("_TRACK_COL") != null) {
								isTracked = true;
								Color[] c = (Color[])FA.settings.get(Statics.TRACK_COLORS_SETTING);
								// The second tracking colour is preferred, and the first is used
								// when it is null.
								Color ovCol = c[1];
								if (ovCol == null)
									ovCol = c[0];
								newNode.putData("_TRACK_COL", ovCol);
							} //then nothing has changed
							//then add this node to the tracked nodes
							if (isTracked)
								currentBuffer.trackedNodes.addElement(newNode);
						}
					}
				}
			}
			
			nodes_removed = (currentBuffer.deleteKeys.size() > 0);
			nodes_added = (currentBuffer.addedNodes.size() > 0);
			currentBuffer.state = currentBuffer.STATE_FILLED;
			if (Statics.INSTRUMENT_LEVEL3)
				System.out.println("RT Fill Done.");
			//Add the current buffer to the table
			bufferTable.put(currentFillKey,currentBuffer);
			this.fillIndex++;
			
		} catch (Exception e) {
			System.err.println("getRealtimeData: error getting data from '" + url + "'");
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				System.out.println("getRealtimeData: unable to close csv stream.");
			}
		}

		//true when a repaint is needed
		return ageifyNodes || nodes_removed || nodes_added;
	}

	private BufferedReader openReader(FieldApplet FA, String url_text, boolean is_gzip) throws Exception {
		String encoding = FA.getParameter("CSV_ENCODING");
		if (debug)
			System.out.println("CSV_ENCODING = " + encoding);

		// A relative URL resolves against the applet document base.
		URL u = new URL(FA.getDocumentBase(), url_text);
		URLConnection conn = u.openConnection();
		// Caching is off so each call fetches the current file.
		conn.setUseCaches(false);
		InputStream is = conn.getInputStream();

		if (is_gzip)
			is = new GZIPInputStream(is);

		InputStreamReader r = null;
		// Without CSV_ENCODING the platform default charset is used.
		if (encoding == null)
			r = new InputStreamReader(is);
		else
			r = new InputStreamReader(is,encoding);

		if (debug)
			System.out.println("ENCODING USED = " + r.getEncoding());

		return new BufferedReader(r);
	}

	private Node createNode(FieldApplet FA, TreeMapData data, FastHashtable indexedStrings, FastVector stringValues, int img_w, String[] elements, DataType[] dataTypesArray, FastVector trackedNodes, boolean debug_test) throws Exception {

		//Gets weight count
		int weightCount = 0;
		//Calculates weight count
		for (int i = 0; i < dataTypesArray.length; i++) {
			// Type code 0 is a weight. Weights are stored by getValueStoreIndex, so those indices
			// must stay below weightCount.
			if (dataTypesArray[i].getType() == 0)
				weightCount++;
		}
		
		//Use weight count to size weight array
		double[] weights = new double[weightCount];
		//Create and fill attributes
		FastHashtable attributes = new FastHashtable(19);
		boolean tracked = false;

		// Fill data into node
		for (int i = 0; i < dataTypesArray.length; i++) {
			//Get the attribute value
			String value = Statics.doCharSubstitution(elements[i + 1]);
			
			//get the data type
			DataType type = dataTypesArray[i];
			
			//check the type code
			if (type.getType() == 0) {
				//weight type: apply it to the weight array
				weights[dataTypesArray[i].getValueStoreIndex()] = parseValue(value);
			} else if (type.getType() == 3 || type.getType() == 1 
					|| type.getType() == 2) {
				//apply it to the attributes hashtable as a string
				attributes.put(type.getName(), value);
			} else if (type.getType() == 4) {
				//image path: store it as an indexed string
				attributes.put(type.getName(), resolveValue(type.getName(), value, indexedStrings, stringValues, img_w, true));
			} else if (type.getType() == 5) {
				//_TRACK_IMG
				if (value != null && value.length() > 0) {
					attributes.put("_TRACK_IMG",(Image)FA.settings.get(Statics.TRACK_IMAGE_SETTING));
					tracked = true;
				}
			} else if (type.getType() == 6) {
				//_TRACK_COL
				if (value != null && value.length() > 0) {
					Color ovCol1 = ((Color[])FA.settings.get(Statics.TRACK_COLORS_SETTING))[1];
					if (ovCol1 == null) //use the second color, then the first if null
					ovCol1 = ((Color[])FA.settings.get(Statics.TRACK_COLORS_SETTING))[0];
					attributes.put("_TRACK_COL", ovCol1);
					tracked = true;
				}
			}
		}
		
	    //Creates a new node with the current values.
        Node newNode = data.newNode(attributes, weights, null, null);

        if (tracked)
       		trackedNodes.addElement(newNode);
		
		//return the new node
		return newNode;
	}
	
	
	private int loadRecords(FieldApplet FA, TreeMapData data, Macro macro, FastVector stringValues, boolean debug, int[] value_indices, int num_fp_data_types, String[] csvHeaders, String[] optional_names, String[] optional_defaults, BufferedReader in, String group_name, String key, int[] data_types) throws Exception {
		int record_num = 0;
		FastHashtable indexedStrings = new FastHashtable(33);
		// The array is sized by columnCount so that slots past headerCount exist and can be
		// nulled.
		String[] strings = new String[this.columnCount];

		for (String record; (record = in.readLine()) != null; ) {

			record = record.trim();
			// The first blank line ends the file, even if more lines follow.
			if (record.length() == 0) // EOF
				break;

			boolean tracked = false;
			try {
				if (macro != null)
					record = macro.applyTo(record);

				// Get all data from record
				int record_num_read = readCsvRecord(record, in, strings, this.headerCount, this.separator);
				for (int i = record_num_read; i < this.columnCount; ++i)
					strings[i] = null;

				double[] weights = new double[num_fp_data_types];
				FastHashtable attributes = new FastHashtable(19);
				String value = null;
				
				for (int i = 0; i < this.headerCount; i++) {
		            DataType type = data.getDataType(csvHeaders[i], group_name);
		            value = strings[i];

		            if (type.isScreened())
		            	continue;
		            
					value = Statics.doCharSubstitution(value);
					if (value_indices[i] != -1) {
						if (type.type != 0)
							System.out.println("Warning: handleDataLoad: MISMATCH in type data");
						weights[value_indices[i]] = parseValue(value);
					} else if (value != null) {
						// Tracking columns store the configured image or colour instead of the
						// cell text, and only when the text is not blank.
						if ("_TRACK_IMG".equalsIgnoreCase(csvHeaders[i]) && value.trim().length() > 0) {
							attributes.put("_TRACK_IMG",(Image)FA.settings.get(Statics.TRACK_IMAGE_SETTING));
							tracked = true;
						} else if ("_TRACK_COL".equalsIgnoreCase(csvHeaders[i])  && value.trim().length() > 0) {
							Color ovCol1 = ((Color[])FA.settings.get(Statics.TRACK_COLORS_SETTING))[1];
							if (ovCol1 == null)
								ovCol1 = ((Color[])FA.settings.get(Statics.TRACK_COLORS_SETTING))[0];

							attributes.put("_TRACK_COL",ovCol1);
							tracked = true;
						} else {
							attributes.put(csvHeaders[i], resolveValue(csvHeaders[i], value, indexedStrings, stringValues, 0, data_types[i] == 4));
						}
					}
				}

				// In a group load, records whose key attribute differs from the group name are
				// skipped. The continue also skips the record_num increment.
				if (group_name != null && !group_name.equals((String)attributes.get(key)))
					continue;

				Node node = data.insert(attributes, weights, null, group_name);

				if (optional_defaults != null) {
					for (int i = 0; i < optional_defaults.length; ++i) {
						String ptn = optional_defaults[i];
						// The pattern is filled after insert because it is evaluated against the
						// inserted node.
						String p_val = Statics.fillData(ptn, FA, node);

						//tracking columns are handled separately
						if ("_TRACK_IMG".equalsIgnoreCase(optional_names[i]) && p_val != null && p_val.trim().length() > 0) {

                            attributes.put("_TRACK_IMG",(Image)FA.settings.get(Statics.TRACK_IMAGE_SETTING));
							tracked = true;
						} else if ("_TRACK_COL".equalsIgnoreCase(optional_names[i]) && p_val != null  && p_val.trim().length() > 0) {

							Color ovCol1 = ((Color[])FA.settings.get(Statics.TRACK_COLORS_SETTING))[1];
							if (ovCol1 == null)
								ovCol1 = ((Color[])FA.settings.get(Statics.TRACK_COLORS_SETTING))[0];

							attributes.put("_TRACK_COL",ovCol1);
							tracked = true;
						} else {
                        	attributes.put(optional_names[i], resolveValue(optional_names[i], p_val, indexedStrings, stringValues, 0, false));
						}
					}
				}

				if (tracked) {
					FA.addTrackedCell(node);
				}

				if (debug)
					System.out.println("DataLoader: record " + record_num + " done");
			}
			catch (Exception e) {
				// errorCount is a field that is never reset, so the limit of ten messages spans
				// all loads. The eleventh error prints the notice.
				if(errorCount++ < 10){
					System.err.println("DataLoader: error in record " + (record_num + 1) + ": '" + record + "'"  + " " + e.toString());
					e.printStackTrace();
				}else if(errorCount == 11){
					System.err.println("DataLoader: There are more than 10 lines with errors; suppressing further error messages");
				}
			}

			// Records that threw are counted here too.
			++record_num;
		}

		System.out.println("DataLoader: read " + record_num + " entries; there were " + errorCount + " lines with errors");

		return record_num;
	}

	/**
	 * This reads exactly num_compulsary_attributes fields and always returns that count. Fields
	 * missing at the end of the line come back null. Unquoted fields are trimmed, and an empty
	 * field becomes null.
	 */
	protected int readCsvRecord(String record, BufferedReader in, String[] strings, int num_compulsary_attributes, char csv_separator) throws Exception {

		int p = 0;
		int max_p = record.length();
		int i;
		for (i = 0; i < num_compulsary_attributes; ++i) {

			StringBuffer attr_buf = new StringBuffer();
			boolean non_whitespace_seen = false;
			boolean in_quote = false, quote_processed = false;
			boolean trim_needed = true;

			while (true) {

				if (p >= max_p) {

					if (!in_quote)
						break;

					String tmp = in.readLine();

					if (tmp == null)
						throw new Exception("EOF before closing quote in record");

					record = tmp;
					max_p = record.length();
					p = 0;
					attr_buf.append("\n");
				}

				// The continuation line was empty, so the loop goes round and reads the next one.
				if (p >= max_p) // empty continuation line, keep reading
					continue;

				char c = record.charAt(p);

				if (!in_quote && c == csv_separator)
					break;

				// quoted quote
				if (in_quote && c == '"' && p != max_p - 1 && record.charAt(p + 1) == '"') {

					attr_buf.append("\"");
					++p;

				} else if (in_quote && c == '"') {

					in_quote = false;
					quote_processed = true;

					// Text between a closing quote and the next separator is dropped.
					while (++p < max_p && record.charAt(p) != csv_separator)
						; // Skip bytes that invalidate the entry

					break;

				} else if (!in_quote && c == '"') {

					in_quote = true;
					non_whitespace_seen = true;
					trim_needed = false;

				} else if (non_whitespace_seen || in_quote || !Character.isWhitespace(c)) {

					non_whitespace_seen = true;
					attr_buf.append(c);

				}

				++p;
			}

			strings[i] = attr_buf.toString();
			if (trim_needed)
				strings[i] = strings[i].trim();
			if (strings[i].length() == 0)
				strings[i] = null;

			// This steps over the separator that ended the field.
			++p; // Skip separator
		}

		return i;
	}
    
	protected double parseValue(String str) {

		double val = 0;

		try {
			// A leading h marks a hexadecimal integer, so "hFF" gives 255. A null or empty string
			// makes charAt throw and yields NEGATIVE_INFINITY.
			if (str.charAt(0) == 'h')
				val = Integer.parseInt(str.substring(1), 16);
			else
				val = Double.valueOf(Statics.stripNonNumeric(str));
		} catch (Exception e) {
			val = Double.NEGATIVE_INFINITY;
		}

		return val;
	}

	protected int setupDataTypes(String[] value_names, boolean[] value_names_used, int[] value_indices,
					String[] group_headers, TreeMapData data, String group_name, int[] data_types, String[] csvDataTypes) {

		if (debug)
			System.out.println("setupDataTypes: start data type parsing:");

		boolean[] csvDataTypeUsed = (csvDataTypes == null ? null : new boolean[csvDataTypes.length]);
		if (csvDataTypes != null) {
			for (int j = 0; j < csvDataTypes.length; j++)
				csvDataTypeUsed[j] = false;
		}
		
		String[] csvHeadersType = new String[headerCount];
		
		int num_fp_data_types = 0;
		int placeholderInd = 0;

		try { 
			int i = 0;
			for (i = 0; i < group_headers.length; i++) { 
				// -1 marks a column that has no weight slot.
				value_indices[i] = -1;
				boolean happyday = false;
				int ind = group_headers[i].indexOf('|');
				if (ind != -1)
					csvHeadersType[i] = group_headers[i].substring(0,ind);
				else
					csvHeadersType[i] = group_headers[i];

				//number the placeholder of an empty column
				if (placeholderHeader.equals(csvHeadersType[i])) {
					placeholderInd++;
					csvHeadersType[i] = csvHeadersType[i] + Integer.toString(placeholderInd);
					data.newDataType(csvHeadersType[i] + "|" + "NODATA", group_name);
					DataType type = data.getDataType(csvHeadersType[i], group_name);
					type.setScreened(true);
				}
				else if (csvDataTypes != null) {
					for (int j = 0; j < csvDataTypes.length; j++) {
						String tmp = csvDataTypes[j].substring(0,csvDataTypes[j].indexOf('|'));
						if (tmp.equals(csvHeadersType[i])) {
							happyday = true;
							// A column gets a weight slot only when newDataType returns true.
							if (data.newDataType(csvDataTypes[j], group_name)) {
								value_indices[i] = num_fp_data_types++;
							}

							csvDataTypeUsed[j] = true;
							break;
						}
					}
					//if the index was not found in the list the type will be unused.
					if (!happyday) {
						data.newDataType(csvHeadersType[i] + "|" + "TEXT", group_name);
						DataType type = data.getDataType(csvHeadersType[i], group_name);
						type.setScreened(true);
					}
				} else if (group_headers[i].indexOf('|') !=- 1) {
					if (data.newDataType(group_headers[i], group_name)) {
						value_indices[i] = num_fp_data_types++;
					}
				} else {
					int phn_index = indexOfName(group_headers[i], value_names, 0);
					
					// Only the first column with a given value name becomes a weight. Later
					// duplicates are only warned about and get no type.
					if (phn_index >= 0 && !value_names_used[phn_index]) {
						value_indices[i] = num_fp_data_types++;
						value_names_used[phn_index] = true;
						data.newDataType(group_headers[i] + "|" + "NUMBER", null);
						if (debug)
							System.out.print(group_headers[i] + ": " + value_indices[i] + ", ");
					} else if (phn_index == -1) {
						if ("_TRACK_IMG".equalsIgnoreCase(group_headers[i])) {
							data.newDataType(group_headers[i] + "|" + "TRACKING_IMAGE", group_name);
						} else if ("_TRACK_COL".equalsIgnoreCase(group_headers[i])) {
							data.newDataType(group_headers[i] + "|" + "TRACKING_COLOR", group_name);
						} else {
							data.newDataType(group_headers[i] + "|" + "TEXT", group_name);
						}
						if (debug)
							System.out.print(group_headers[i] + ": optional, ");						
					} else {
						System.out.println("Warning: csv header contains duplicate csv column name = " + group_headers[i]);
					}
				}
				//add its type to the list
				//set the remapped base name
				data_types[i] = data.getDataType(csvHeadersType[i], group_name).type;
				// The header is rewritten to its base name so that later getDataType lookups by
				// header succeed.
				group_headers[i] = csvHeadersType[i];
			}
			
			if (csvDataTypes != null) {
				
				//add the declared data types that have no column
				for (int j = 0; j < csvDataTypeUsed.length; j++) {
					if (csvDataTypeUsed[j] == false) {
						value_indices[i] = -1;
						String tmp = csvDataTypes[j].substring(0,csvDataTypes[j].indexOf('|'));
						if (data.newDataType(csvDataTypes[j], group_name)) {
							value_indices[i] = num_fp_data_types++;
						}
						data_types[i] = data.getDataType(tmp, group_name).type;
						i++;
						data.getDataType(tmp, group_name).setMissing(true);
						csvDataTypeUsed[j] = true;
					}					
				}
			}
			
			if (Statics.defaultStyle.equals(Statics.defaultLocale)) {
				System.out.println("Adding new data type for INTERNAL_NODE_UID");
				if (data.newDataType(Statics.defaultStyle + "|" + "NUMBER", group_name)) {
					value_indices[i] = num_fp_data_types++;
				}
			}
			
			// After this, columnCount covers the header columns plus the appended declared types.
			// The slot written at index i for the internal id is not counted.
			columnCount = i;
			
			if (debug) {
				for (i = 0; i < value_indices.length; ++i)
					System.out.println("setupDataTypes: value_indices[" + i + "] = " + value_indices[i]);
			}

		} catch (Exception e) {
			
            e.printStackTrace();

			if (group_name != null)
				System.out.println("ERROR: loading group data for group '" + group_name + "': " + e);
			else
				System.out.println("ERROR: loading data: " + e);
		}

		if (debug)
			System.out.println("");

		return num_fp_data_types;
	}

	protected Object resolveValue(String attrName, String val, FastHashtable indexedStrings, FastVector stringValues, int img_w, boolean isHtmlPath) {

		// Only image-path columns and names starting with img are interned. Everything else is
		// returned unchanged.
		if (!isHtmlPath && !attrName.startsWith("img"))
			return val;

		Integer index = (Integer)indexedStrings.get(val);
		if (index == null) {
			// Indexes are offset by img_w. For example, with img_w 100 and 3 stored strings the
			// new index is 103. A repeated string reuses its index.
			index = new Integer(stringValues.size() + img_w);
			indexedStrings.put(val,index);
			stringValues.addElement(val);
		}
		return index;
	}

	protected int indexOfName(String name, String[] names, int off) {

		if (names == null)
			return -1;

		for (int i = off; i < names.length; ++i) {
			if (name.equals(names[i]))
				return i;
		}

		return -1;
	}
	
	/**
	 * This returns null for a null, empty or all-whitespace header, which triggers a placeholder.
	 * A quoted header keeps its whitespace and may be empty but not null. An unclosed quote
	 * throws.
	 */
	private String parseHeaderName(String str) throws Exception {

		if (str == null)
			return null;
		if (str.length() == 0)
			return null;

		int p = 0;
		int max_p = str.length();

		StringBuffer attr_buf = new StringBuffer();
		boolean non_whitespace_seen = false;
		boolean in_quote = false, quote_processed = false;
		boolean trim_needed = true;

		while (true) {

			if (p < max_p)  {
				char c = str.charAt(p);

				// quoted quote
				if (in_quote && c == '"' && p != max_p - 1 && str.charAt(p + 1) == '"') {

					attr_buf.append("\"");
					++p;

				} else if (in_quote && c == '"') {

					in_quote = false;
					quote_processed = true;

					while (++p < max_p && str.charAt(p) != this.separator)
						; // Skip bytes that invalidate the entry

					break;

				} else if (!in_quote && c == '"') {

					in_quote = true;
					non_whitespace_seen = true;
					trim_needed = false;

				} else if (non_whitespace_seen || in_quote || !Character.isWhitespace(c)) {

					non_whitespace_seen = true;
					attr_buf.append(c);

				}

				++p;
			} else {

				if (!in_quote)
					break;

				throw new Exception("End of string before closing quote");
			}

		}

		String parsedName = attr_buf.toString();
		if (trim_needed) {
			parsedName = parsedName.trim();
			if (parsedName.length() == 0)
				parsedName = null;
		}
		return parsedName;
	}
}
