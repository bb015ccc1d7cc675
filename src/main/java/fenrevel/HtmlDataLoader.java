package fenrevel;

import java.awt.Color;
import java.awt.Image;

/**
 * Reads tree map data from applet parameters. D0 holds the header and D1, D2, ... hold delimited
 * records, and a quoted field may span several D params.
 */
public class HtmlDataLoader implements DataLoader
{
   public static final String NULL_STRING = "NULL";

   boolean debug = false;

   private boolean enabled = true;

   int error_count = 0; // Count of lines with errors in them

   char delimiter = ',';
   /**
    * Stands in for an empty header cell so that setupDataTypes2 can recognise and screen that
    * column.
    */
   private Character placeholder_char = new Character('\u007f');
   private String placeholder = placeholder_char.toString();

   /** @return The number of rows read in; 0 indicates failure. */
   public int loadGroup(FieldApplet fldApplet, TreeMapData treeMapData,
         boolean constrain_row_hcs, String groupValueName, String blockName)
   {
      System.err
            .println("ERROR: loading group definitions from a file not supported by HTMLParamDataLoader");
      return 0;
   }

   /**
    * If failure, then return value is 0. Also, during data load, macro (if
    * specified) is applied to record prior to lookup.
    * 
    * If macro is null, then initial macro is ignored.
    */
   public int load(FieldApplet fldApplet, TreeMapData treeMapData, Macro macro,
         int hc_index, int num_bits_code, FastVector vector_data_records,
         boolean constrainRowCount)
   {
      int tm_num_records = 0;

      // These three lists are split on '|', not on the CSV delimiter.
      String[] value_names = Statics.parseStrings(fldApplet
            .getParameter("tm.value_names"), "|");
      String[] optional_names = Statics.parseStrings(fldApplet
            .getParameter("tm.optional_names"), "|");
      String[] optional_values = Statics.parseStrings(fldApplet
            .getParameter("tm.optional_values"), "|");

      try {
         String tmpstr = fldApplet.getParameter("CSV_separator");
         // Only a single-character separator is accepted; anything else leaves the comma in place.
         if (tmpstr != null && tmpstr.length() == 1)
            delimiter = tmpstr.charAt(0);
         // read in data
         String[] dataTypes = null;
         String jsDataTypes = fldApplet.getParameter("CSV_DataTypes.cells");
         if (jsDataTypes != null) {
            dataTypes = Statics.parseStrings(jsDataTypes, ',');
         }

         String d0 = fldApplet.getParameter("D0");
         if (d0 == null) {
            System.out.println("Missing header data param (D0); unable to load data.");
            return 0;
         }
         String[] headerRecord = Statics.parseStrings(d0, delimiter);
         System.out.println("Header: " + d0);
         for (int c = 0; c < headerRecord.length; c++) {
            String header = parseHeaderField(headerRecord[c]);
            if (header == null) {
               // Empty or whitespace-only headers become the placeholder. A quoted empty header
               // stays an empty string and is not screened.
               headerRecord[c] = placeholder;
               System.out.println("Warning: empty column header, column " + c
                     + " will be screened");
            } else {
               headerRecord[c] = header;
            }
         }

         // Must run before the arrays below, which are sized by valueCount.
         setupColumnCounts(headerRecord, dataTypes);
         boolean[] value_names_used = new boolean[value_names.length];

         // Sized for the header columns plus unmatched CSV_DataTypes entries, which
         // setupDataTypes2 fills in after the header columns.
         int[] value_indices = new int[valueCount];
         int[] value_data_types = new int[valueCount];
         int num_numerics = setupDataTypes2(value_names, value_names_used, value_indices,
               headerRecord, treeMapData, null, value_data_types, dataTypes);

         System.out.println("setupDataTypes() returned num_numerics = " + num_numerics);

         // Registered after the header types and before finishDataTypes, always as text.
         for (int j = 0; j < optional_names.length; j++)
            // define all optional datatypes as text
            treeMapData.newDataType(optional_names[j] + "|TEXT", null);

         treeMapData.finishDataTypes(null);
         
         // headerRecord now holds base names, with type suffixes stripped and empty headers
         // numbered, and serves as the column name list.
         tm_num_records = loadRecords(fldApplet, treeMapData, macro,
               vector_data_records, constrainRowCount, value_indices, num_numerics,
               headerRecord, optional_names, optional_values, null, null, value_data_types);
      } catch (Exception ex) {
         System.err.println("DataLoader: Error getting data.");
         ex.printStackTrace();
      }
      // Zero covers both an empty data set and any exception above, including an unclosed quote in
      // the header.
      if (tm_num_records == 0)
         System.out.println("There is no Honeycomb data to load.");
      return tm_num_records;
   }

   /**
    * Reads D1, D2, ... into treeMapData. The count includes records that threw, but not records
    * skipped for belonging to another block.
    */
   private int loadRecords(FieldApplet fldApplet, TreeMapData treeMapData,
         Macro macro, FastVector vector_data_records, boolean constrainRowCount,
         int[] value_indices, int num_numerics, String[] value_names,
         String[] optional_names, String[] optional_values, String groupValueName,
         String blockName, int[] value_data_types) throws Exception
   {
      int tm_num_records = 0;
      // Buffer of string tokens in one row.  If groupValueName != null, this is just the
      // data records loaded per group across one data file.
      FastHashtable accumulate_code_nodes_for_leaf = new FastHashtable(33);

      String[] recordToken = new String[slotCount];
      FastHashtable data_item_map = null;

      Image tracking_image_val = null;
      int img_num = 0;
      for (int rec_num = 1;; rec_num++) {
         String data_record = fldApplet.getParameter("D" + rec_num);
         if (data_record == null) {
            break; // no more data records
         }

         // A blank record ends loading, so later D params are never read.
         data_record = data_record.trim();
         if (data_record.length() == 0)
            break;

         boolean node_added = false; // true if this record's node is to be tracked

         try {
            // apply substitution macro if given:
            if (macro != null)
               data_record = macro.applyTo(data_record);

            // parse this record:
            int nparsed = parseRecord(fldApplet, data_record, rec_num, recordToken, headerCount, delimiter);
            // parseRecord may have consumed following D params for a multi-line quoted field.
            // Resuming after the last one keeps those lines from being read as records.
            rec_num = lastRecordParam; // a quoted field may have run on into the next D params
            // recordToken is reused, so tokens left over from the previous record are cleared.
            for (int tok = nparsed; tok < slotCount; tok++)
               recordToken[tok] = null;

            // Move parsed values into a vector and hashtable.
            double[] num_data_values = new double[num_numerics];
            data_item_map = new FastHashtable(19);

            // Only header columns are read, so appended missing data types get no value. Screened
            // columns are skipped entirely.
            for (int k = 0; k < headerCount; k++) {
               // Look up the data type associated with this data field.
               DataType currentDataType = treeMapData.getDataType(value_names[k], blockName);
               String field = recordToken[k];
               
               // skip screened columns
               if (currentDataType.isScreened())
            	   continue;
               
               // substitute escape characters in the data string:
               field = Statics.doCharSubstitution(field);

               if (value_indices[k] != -1) { // -1 means optional data type, not
                                             // a numeric
                  // Is a numeric field.
                  if (currentDataType.type != 0)
                     System.out
                           .println("Warning: handleDataLoad: MISMATCH in type data");

                  // A numeric field that cannot be parsed becomes negative infinity instead of
                  // failing the record.
                  num_data_values[value_indices[k]] = parseNumber(field);
               } else if (field != null) {
                  // convert values to ints for enumeration types
                  if ("_TRACK_IMG".equalsIgnoreCase(value_names[k])
                        && field.trim().length() > 0) {
                     // Any non-blank text in a tracking column stores the configured tracking
                     // image, not the text, and marks this record's node for tracking.
                     tracking_image_val = (Image) fldApplet.settings
                           .get(Statics.DEFAULT_TRACKING_IMAGE_SETTING);
                     data_item_map.put("_TRACK_IMG", tracking_image_val);
                     node_added = true;
                  } else if ("_TRACK_COL".equalsIgnoreCase(value_names[k])
                        && field.trim().length() > 0) {
                     Color col[] = (Color[]) fldApplet.settings
                           .get(Statics.DEFAULT_TRACKING_HIGHLIGHT_COLOR_SETTING);
                     // The settings entry must hold at least two colors. The second is used unless
                     // it is null, in which case the first is used.
                     Color trackHDeduceColor = col[1];
                     if (trackHDeduceColor == null)
                        trackHDeduceColor = col[0];
                     data_item_map.put("_TRACK_COL", trackHDeduceColor);
                     node_added = true;
                  } else {
                     // Text values pass through toStoredValue, which swaps enum and img column
                     // values for shared int indices.
                     data_item_map.put(value_names[k], toStoredValue(value_names[k], field,
                           accumulate_code_nodes_for_leaf, vector_data_records, 0,
                           value_data_types[k] == 4));
                  }
               }
            } // end of header field loop: for (int k = 0; k < header_count; k++) {

            // A record from another block is skipped before insert, and the continue also skips
            // the record count.
            if (blockName != null)
               if (!(blockName.equals((String) data_item_map.get(groupValueName))))
                  continue; // if not tm data for leaf in curr block, skip it...

            // The node is inserted before the optional values are computed, because fillData is
            // given the node.
            Node tNode = treeMapData.insert(data_item_map, num_data_values, null, blockName);
            if (optional_values != null) {
               for (int oi = 0; oi < optional_values.length; oi++) {
                  // Determine value (may include macro substititions):
                  String stmp = Statics.fillData(optional_values[oi], fldApplet, tNode);
                  // Insert into data_item_map as either a Java object or as
                  // an int index:
                  if ("_TRACK_IMG".equalsIgnoreCase(optional_names[oi])
                        && stmp != null && stmp.trim().length() > 0) {
                     tracking_image_val = (Image) fldApplet.settings
                           .get(Statics.DEFAULT_TRACKING_IMAGE_SETTING);
                     data_item_map.put("_TRACK_IMG", tracking_image_val);
                     node_added = true;
                  } else if ("_TRACK_COL".equalsIgnoreCase(optional_names[oi])
                        && stmp != null && stmp.trim().length() > 0) {
                     Color col[] = (Color[]) fldApplet.settings
                           .get(Statics.DEFAULT_TRACKING_HIGHLIGHT_COLOR_SETTING);
                     Color trackHDeduceColor = col[1];
                     if (trackHDeduceColor == null)
                        trackHDeduceColor = col[0];
                     data_item_map.put("_TRACK_COL", trackHDeduceColor);
                     node_added = true;
                  } else { // normal code for saving optional attribute field data:
                     data_item_map.put(optional_names[oi],
                           toStoredValue(optional_names[oi], stmp,
                                 accumulate_code_nodes_for_leaf, vector_data_records, 0, false));
                  }
               }
            }

            // Only records with a non-blank tracking value, from a column or from an optional
            // value, are added to the tracked cells.
            if (node_added)
               fldApplet.addTrackedCell(tNode);

            if (constrainRowCount)
               System.out.println("DataLoader: record " + tm_num_records + " done");
         } catch (Exception ex) {
            // Only the first ten failing records are printed with a stack trace.
            if (error_count++ < 10) {
               // The number reported counts records, not D params, so it can differ after
               // multi-line records.
               System.err.println("DataLoader: error in record "
                     + (tm_num_records + 1) + ": '" + data_record + "'" + " " + ex);
               ex.printStackTrace();
            } else if (error_count == 10)
               System.err
                     .println("DataLoader: There are more than 10 lines with errors; suppressing further error messages");
         }
         // Reached for failed records too, so the count includes records that threw.
         tm_num_records++;
      }
      System.out.println("DataLoader: read " + tm_num_records
            + " entries; there were " + error_count + " lines with errors");
      return tm_num_records;
   }

   protected void printArray(double[] dbl_arr)
   {
      for (int i = 0; i < dbl_arr.length; i++)
         System.out.print(dbl_arr[i] + ", ");
      System.out.println("");
   }

   protected void printStrings(String s[])
   {
      for (int i = 0; i < s.length; i++)
         System.out.println(s[i] + ", ");
   }

   /**
    * @param num -- the expected count of values to parse out of string s.
    */
   protected double[] parseDoubles(String s, int num)
   {
      // Splits on ';'. A value starting with 'h' is read as hex, e.g. "h1f" gives 31, and any
      // value that fails to parse becomes negative infinity. Returns null for no values or, when
      // num > 0, for a count other than num.
      String ary[] = Statics.parseStrings(s, ";");
      if (ary.length == 0)
         return null;
      if (num > 0 && ary.length != num)
         return null;

      int n = ary.length;
      double[] values = new double[n];
      String v = null;
      for (int i = 0; i < values.length; i++) {
         v = ary[i];

         try {
            // hex number?
            if (v.charAt(0) == 'h')
               values[i] = Integer.parseInt(v.substring(1), 16); // 16 for
                                                                  // hexidecimal
            else
               values[i] = Double.valueOf(Statics.stripNonNumeric(v)).doubleValue();
         } catch (Exception ex) {
            values[i] = Double.NEGATIVE_INFINITY;
         }
      }
      return values;
   }

   /**
    * Realtime loading is not supported by this loader; always returns false.
    */
   public boolean getRealtimeData(FieldApplet fldApplet, TreeMapData treeMapData,
         FastVector data_records_vector, int interval_type, String serverHandlerPath,
         double timeInterval, String updateSocketPort, String timeStamp,
         boolean debug, char delimiter, boolean isCompressed)
   {
      System.out.println("Realtime data loading is not supported using HTMLDataLoaderAdv.");
      return false;
   }

   /**
    * Realtime data is not supported by this loader.
    * 
    * @return always false
    */
   public boolean loadRealtimeData(FieldApplet fldApplet, TreeMapData treeMapData)
   {
      System.out.println("Realtime data loading is not supported using HTMLDataLoaderAdv.");
      return false;
   }

   public long getCurrentServerTime()
   {
      System.out.println("Realtime data loading is not supported using HTMLDataLoaderAdv.");
      return 0;
   }

   /** Count of header columns */
   private int headerCount;
   /** Count of entries in CSV_DataTypes */
   private int dataTypeCount;
   /** Count of header columns plus data types not matched to a header column */
   private int valueCount;
   /** Number of token slots per parsed record */
   private int slotCount;
   /** Number of the last D param read by parseRecord */
   private int lastRecordParam;

   /**
    * Sets headerCount, dataTypeCount, valueCount and a first slotCount; setupDataTypes2 later
    * replaces slotCount with the actual count.
    */
   private void setupColumnCounts(String[] headerRecord, String[] dataTypes)
   {
      if (headerRecord == null)
         headerCount = 0;
      else
         headerCount = headerRecord.length;

      if (dataTypes == null)
         dataTypeCount = 0;
      else
         dataTypeCount = dataTypes.length;

      System.out
            .println("setupDataTypeCounts: Num data types (from CSV_DataTypes) = "
                  + dataTypeCount);
      // count num of header fields that also appear among the data types:
      // valueCount = header count + num data types not matching a header
      if (dataTypes != null) {
         String[] basenameCache = new String[headerCount];
         int reuse_value_count = 0;
         // Each header counts at most once, at its first matching data type.
         for (int i = 0; i < headerRecord.length; i++) {
            int k = headerRecord[i].indexOf('|');
            // Find the base name (e.g. "tft" from "tft|TEXT") of the data
            // type
            if (k != -1)
               basenameCache[i] = headerRecord[i].substring(0, k);
            else
               basenameCache[i] = headerRecord[i];
            for (int ovn = 0; ovn < dataTypes.length; ovn++) {
               // Every CSV_DataTypes entry must contain '|', or substring throws here.
               String jsovname = dataTypes[ovn].substring(0, dataTypes[ovn].indexOf('|'));
               if (jsovname.equals(basenameCache[i])) {
                  reuse_value_count++;
                  break;
               }
            }
         }
         int num_values_not_reused = headerCount - reuse_value_count;
         int num_optionals_not_reused = dataTypeCount - reuse_value_count;
         // Works out to headerCount + dataTypeCount - matches. E.g. 5 headers and 3 data types
         // with 2 matching give 2 + 3 + 1 = 6.
         valueCount = reuse_value_count + num_values_not_reused
               + num_optionals_not_reused;
      } else
         valueCount = headerCount;
      slotCount = valueCount;
   }

   /**
    * Read the header field, decoding any quotes w/in the field.
    */
   private String parseHeaderField(String s) throws Exception
   {
      // Unquoted text is trimmed and gives null when empty. Quoted text is kept as-is, so ""
      // yields an empty string. Inside quotes a doubled quote is one literal quote, and text after
      // the closing quote is dropped, so "a"b gives a. An unclosed quote throws.
      if (s == null)
         return null;
      if (s.length() == 0)
         return null;

      int len = s.length();

      StringBuffer valBuf = new StringBuffer();
      boolean any_data_in_field = false; // true if any char is read
      boolean delimiter_found = false;
      boolean read_entire_line = false; // true while inside a quoted field
      boolean trim_value = true; // unquoted fields get trimmed

      int k = 0;
      for (k = 0; k < len; k++) {
         char ch = s.charAt(k);
         if (read_entire_line
               && (k != len - 1 && ch == '\"' && s.charAt(k + 1) == '\"')) {
            // double quotes in read_entire_line mode = 1 literal quote in data
            // field
            valBuf.append("\"");
            k++;
         } else if (read_entire_line && ch == '\"') {
            // End of string field
            delimiter_found = false;
            read_entire_line = false;
            while (++k < len && s.charAt(k) != delimiter)
               ;
            break;
         } else if (!read_entire_line && ch == '\"') {
            any_data_in_field = true;
            read_entire_line = true;
            trim_value = false;
         } else if (any_data_in_field || read_entire_line || !Character.isWhitespace(ch)) {
            any_data_in_field = true;
            valBuf.append(ch);
         }
      }

      if (read_entire_line)
         throw new Exception("End of string before closing quote");

      String result = valBuf.toString();
      if (trim_value) {
         result = result.trim();
         if (result.length() == 0)
            result = null; // treat empty string as no data in field
      }
      return result;
   }

   /**
    * Parses one delimited record into recordToken. 1) a field read ends when
    * you read a delimiter .OR. EOL, EXCEPT if the field starts w/a quote 2) If
    * the field starts w/ a quote, the field ends when you read the next
    * unescaped quote -- any character, including EOL & delimiter is read in
    * as-is 3) Double quote pairs ("") within quoted field signify an escaped
    * quote, so read in as 1 quote 4) Whitespace before the field data is
    * ignored, and unquoted fields are trimmed 5) Anything after the closing
    * quote of a quoted field is discarded up until the next delimiter
    * 
    * @return the number of fields parsed
    */
   protected int parseRecord(FieldApplet fldApplet, String line, int fieldNum,
         String[] recordToken, int numToRead, char delimiter) throws Exception
   {
      // Always fills exactly numToRead tokens, so the return equals numToRead. Fields missing at
      // the end of the line come back null and extra fields are ignored. fieldNum is the D param
      // number of line, used to fetch continuation lines.
      int j = 0;
      int len = line.length();

      int k;
      for (k = 0; k < numToRead; k++) {
         StringBuffer valBuf = new StringBuffer();
         boolean any_data_in_field = false; // true if any char is read
         boolean delimiter_found = false;
         boolean read_entire_line = false; // true while inside a quoted field
         boolean trim_value = true; // unquoted fields get trimmed

         for (;; j++) {
            // If reach end of line, read next line:
            if (j >= len) {
               if (!read_entire_line)
                  break; // entire field has been read in
               else { // attempt to input more lines
                  // A quoted field running past the end of its param continues in the next D
                  // param, joined by a newline.
                  line = fldApplet.getParameter("D" + (++fieldNum));
                  if (line != null) {
                     len = line.length();
                     j = 0;
                     valBuf.append("\n");
                  } else {
                     // EOF reached before matching closing quote
                     throw new Exception("EOF before closing quote in record");
                  }
               }
            }
            if (j >= len) // empty continuation line, keep reading
               continue;
            char ch = line.charAt(j);

            // Inside quotes the delimiter is plain text. A quote pair is one literal quote, and a
            // quote as the last char of a line always closes the field.
            if (!read_entire_line && ch == delimiter)
               break; // end of field reached
            else if (read_entire_line && (j != len - 1 && ch == '\"' && line.charAt(j + 1) == '\"')) {
               // double quotes in read_entire_line mode = 1 literal quote in data
               // field
               valBuf.append("\"");
               j++;
            } else if (read_entire_line && ch == '\"') {
               // End of string field
               // Do not read rest of data, must skip over
               delimiter_found = false;
               read_entire_line = false;
               // Skips text after the closing quote up to the delimiter; the j++ below then steps
               // past the delimiter.
               while (++j < len && line.charAt(j) != delimiter)
                  ;
               break;
            } else if (!read_entire_line && ch == '\"') {
               read_entire_line = true;
               any_data_in_field = true;
               trim_value = false;
            } else if (any_data_in_field || read_entire_line || !Character.isWhitespace(ch)) {
               any_data_in_field = true;
               valBuf.append(ch);
            }
         }

         recordToken[k] = valBuf.toString();
         if (trim_value)
            // unquoted field: surrounding whitespace not important
            recordToken[k] = recordToken[k].trim();

         // Unlike header parsing, a quoted empty field also becomes null here.
         if (recordToken[k].length() == 0)
            recordToken[k] = null; // treat empty string as no data in field

         j++; // increment past delimiter in line
      }
      // Lets the caller skip the continuation params just read.
      lastRecordParam = fieldNum;
      return k;
   }

   /**
    * parse number, return -INF if fail
    */
   protected double parseNumber(String s)
   {
      // A leading 'h' marks a hex integer, e.g. "hff" gives 255. Null, empty or unparseable input
      // gives negative infinity, since the charAt or parse exception is caught.
      double val;
      try {
         // hex number?
         if (s.charAt(0) == 'h')
            val = Integer.parseInt(s.substring(1), 16); // 16 for hexidecimal
         else
            val = Double.valueOf(Statics.stripNonNumeric(s)).doubleValue();
      } catch (Exception ex) {
         val = Double.NEGATIVE_INFINITY;
      }
      return val;
   }

   /**
    * Convert given string to integer index if col is type enum. If saving img
    * string, always save using int index. If value not found in
    * accumulate_code_nodes_for_leaf, add it.
    * 
    * @param code_ids_for_leaf_offset -- offset to use when adding new entries
    *           into the int index
    */
   protected Object toStoredValue(String col_name, String enum_value,
         FastHashtable accumulate_code_nodes_for_leaf, FastVector vector_data_records,
         int code_ids_for_leaf_offset, boolean is_enum)
   {
      // Plain text columns whose names don't start with "img" keep the string. Otherwise each
      // distinct string gets one index, the size of vector_data_records plus the offset when first
      // seen. With offset 0 and an empty vector, the first three distinct values get 0, 1 and 2,
      // and a repeat returns its earlier index. The table lives for a whole load, so equal strings
      // in different columns share an index.
      if (!is_enum && !col_name.startsWith("img"))
         return enum_value; // return the string itself

      Integer ord = (Integer) accumulate_code_nodes_for_leaf.get(enum_value);
      if (ord != null)
         return ord;
      // Add this string to the enumeration:
      ord = new Integer(vector_data_records.size() + code_ids_for_leaf_offset);
      accumulate_code_nodes_for_leaf.put(enum_value, ord);
      vector_data_records.addElement(enum_value);
      return ord;
   }

   protected int indexOfColumn(String csvcol, String[] field_name_list,
         int field_rec_num)
   {
      // Searches field_name_list[field_rec_num .. length - 1];
      // returns -1 if the field is not in that range
      if (field_name_list == null)
         return -1;
      for (int i = field_rec_num; i < field_name_list.length; i++)
         if (csvcol.equals(field_name_list[i]))
            return i;
      return -1; // if not found
   }

   /* 
    *  Return value = number of numeric columns found.
    *  value_names = from tm.value_names
    *  headerRecord = column names from the header record
    *  value_indices[i] = numeric slot for column i,
    *   or -1 if column i is not numeric
    */
   protected int setupDataTypes2(String[] value_names, boolean[] value_names_used, int[] value_indices,
         String[] headerRecord, TreeMapData treeMapData, String blockName, int[] value_data_types, String[] dataTypes)
   {
      // Registers a data type for every header column, then for CSV_DataTypes entries that match
      // no header, filling value_indices and value_data_types for both. The arrays must hold
      // valueCount entries from setupColumnCounts. Rewrites headerRecord to base names and resets
      // slotCount.
      if (debug)
         System.out.println("setupDataTypes: start data type parsing:");

      boolean[] jsoname_used = null;
      if (dataTypes != null)
         jsoname_used = new boolean[dataTypes.length];
      if (dataTypes != null)
         for (int i1 = 0; i1 < dataTypes.length; i1++)
            jsoname_used[i1] = false; // boolean array always initialized to
                                       // false

      int nfields = headerCount;
      String[] base_fieldnamecache = new String[nfields];
      int numerics_in_fields = 0;// number of numeric columns found in cell tm
                                 // data
      int null_field_replace_key = 0;
      try {
         int i;
         for (i = 0; i < headerRecord.length; i++) {
            // Stays -1 unless a numeric slot is assigned below. Slots are numbered in column order
            // from 0.
            value_indices[i] = -1;
            boolean field_found = false;
            boolean name_found_in_dataTypes = false;
            // Initialize base_fieldnamecache[i] with base name of this field:
            int k = headerRecord[i].indexOf('|');
            if (k != -1)
               base_fieldnamecache[i] = headerRecord[i].substring(0, k);
            else
               base_fieldnamecache[i] = headerRecord[i];

            // set screened flag and hide columns w/ no header
            if (placeholder.equals(base_fieldnamecache[i]) == false) {
               // Check if next field name matches a data type name:
               if (dataTypes != null) {
                  for (int ovn = 0; ovn < dataTypes.length; ovn++) {
                     String jsovname = dataTypes[ovn].substring(0, dataTypes[ovn]
                           .indexOf('|'));
                     if (jsovname.equals(base_fieldnamecache[i])) {
                        // A numeric slot is taken only when newDataType returns true; other
                        // matching types are still marked used.
                        if (treeMapData.newDataType(dataTypes[ovn], blockName)) {
                           value_indices[i] = numerics_in_fields++;
                        }
                        jsoname_used[ovn] = true;
                        field_found = true;
                        name_found_in_dataTypes = true;
                        break;
                     }
                  }

                  // When CSV_DataTypes is given, a header not listed there is kept only as
                  // screened text.
                  if (!name_found_in_dataTypes) {
                     // no matching data type: store as screened text
                     treeMapData.newDataType(base_fieldnamecache[i] + "|TEXT", blockName);

                     treeMapData.getDataType(base_fieldnamecache[i], blockName)
                           .setScreened(true);
                  }
               }

               // if there are no dataTypes, then store the headers as data types
               else {
                  // check for dup names
                  if (headerRecord[i].indexOf('|') == -1) {
                     //this header is not a data type
                     int match_k = indexOfColumn(headerRecord[i], value_names, 0);

                     // Without CSV_DataTypes, a plain header listed in tm.value_names becomes a
                     // numeric column on its first occurrence only. A repeated name falls to the
                     // warning below and registers nothing new.
                     if (match_k >= 0 && !value_names_used[match_k]) {
                        value_indices[i] = numerics_in_fields++;
                        value_names_used[match_k] = true;
                        // assume it's a numeric field by default:
                        treeMapData.newDataType(headerRecord[i] + "|NUMBER",
                              null/* blockname */);
                        if (debug)
                           System.out.print(headerRecord[i] + ": " + value_indices[i]
                                 + ", ");
                     } else if (match_k == -1) {
                        // this is an optional field, not found among the value names
                        // assume it's a text string by default:
                        if("_TRACK_IMG".equalsIgnoreCase(headerRecord[i]))
                           treeMapData.newDataType(headerRecord[i] + "|TRACKING_IMAGE",
                                 null/* blockname */);
                        else if("_TRACK_COL".equalsIgnoreCase(headerRecord[i]))
                           treeMapData.newDataType(headerRecord[i] + "|TRACKING_COLOR",
                                 null/* blockname */);
                        else
                           treeMapData.newDataType(headerRecord[i] + "|TEXT", 
                                null/* blockname */);
                        if (debug)
                           System.out.print(headerRecord[i] + ": optional, ");
                     } else {
                        System.out
                              .println("Warning: csv header contains duplicate csv column name = "
                                    + headerRecord[i]);
                        // leave value_indices[i] = -1, since already loaded this col
                     }
                  } // if the header carries its own data type, then
                     // believe it
                  else {
                     // A header with its own '|type' suffix is registered as given.
                     if (treeMapData.newDataType(headerRecord[i], blockName))
                        value_indices[i] = numerics_in_fields++;
                  }

               }
            } else { // if placeholder.equals(field_name_list[i]) == false
               // header empty --> hide, screen col under a numbered name
               null_field_replace_key++;
               // Empty headers are registered as screened NODATA under the placeholder followed by
               // a running count, 1 for the first, 2 for the second, and so on.
               base_fieldnamecache[i] = base_fieldnamecache[i] + Integer.toString(null_field_replace_key);
               treeMapData.newDataType(base_fieldnamecache[i] + "|NODATA", blockName);
               treeMapData.getDataType(base_fieldnamecache[i], blockName).setScreened(true);

            } // else (place holder found)

            value_data_types[i] = treeMapData.getDataType(
                  base_fieldnamecache[i], blockName).type;
            // loadRecords looks columns up by this base name.
            headerRecord[i] = base_fieldnamecache[i];
         }

         // Unused data types take the slots after the header columns, continuing from i, and are
         // marked missing. They never receive record values.
         if (dataTypes != null)
            // Have handled all header fields;
            // take care of remaining data types, which are marked as missing
            for (int oi = 0; oi < dataTypes.length; oi++)
               if (jsoname_used[oi] == false) {
                  value_indices[i] = -1;
                  String jsovnamery = dataTypes[oi].substring(0, dataTypes[oi]
                        .indexOf('|'));

                  if (treeMapData.newDataType(dataTypes[oi], blockName))
                     value_indices[i] = numerics_in_fields++;

                  value_data_types[i] = treeMapData.getDataType(jsovnamery,
                        blockName).type;
                  treeMapData.getDataType(jsovnamery, blockName).setMissing(true);

                  i++;
                  jsoname_used[oi] = true;
               }

         // Header count plus appended data types. This replaces the estimate from
         // setupColumnCounts before loadRecords sizes its token buffer by it.
         slotCount = i;

         if (debug)
            for (i = 0; i < value_indices.length; i++)
               System.out.println("setupDataTypes: value_indices[" + i + "] = "
                     + value_indices[i]);
      } catch (Exception ex) {
         // Errors are only printed. The count of numeric columns found so far is still returned
         // and loading goes on.
         ex.printStackTrace();
         if (blockName != null)
            System.out.println("ERROR: loading group data for group '" + blockName
                  + "': " + ex);
         else
            System.out.println("ERROR: loading data: " + ex);
      }

      if (debug)
         System.out.println("");

      // return the number of numeric columns:
      return numerics_in_fields;
   } // end of setupDataTypes2()
}
