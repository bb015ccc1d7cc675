package fenrevel;

import java.awt.Color;
import java.awt.Image;
import java.net.URL;

/**
 * Provide the data access methods necessary to read in rows of data.
 */
public class DataManager {

    /**
      * Provider instance built by createProvider.
      */
     DataProviderInterface provider;

    /**
     * Debug Boolean
     */
    private boolean debug;

    /**
     * Number of records with errors. Messages are reported for the first
     * 10 and then suppressed, but all of them are counted.
     */
    private int errorCount=0;

    /**
     * Number of columns loaded for each row <br>
     * This is the number of parsed values in each record, used to create the
     * data_type object names values array.<br>
     * <b>Does NOT include optional values from snapshot config file.</b>
     */
    private int columnCount;

    /**
     * number of cells numerics+non-numerics or total datatypes specified
     * for DataProviderInterface
     */
    private int dataTypeCount;

    /** public constructor */
    public DataManager() {
        super();
    }

    /**
     * Instantiate the named DataProviderInterface implementation and keep it
     * as the current provider.
     *
     * @param className the name of the DPI implementation to instantiate
     * @param bDebug debug flag for output
     * @return a reference to the DataProviderInterface implementation, or
     *         null if it could not be created
     */
    public DataProviderInterface createProvider (String className,
                                                 boolean bDebug) {
        // Stored in the field because setupDataTypeCounts and setupDataTypes read the same debug
        // flag later.
        debug = bDebug;
        DataProviderInterface provider = null;
        String name = "";

        try {
            // Throws ClassNotFoundException when the name does not resolve, which goes to the
            // first catch; the instance itself is created on the next statement.
            name = Class.forName(className).getName();
            if ( debug )
                System.out.println("DataManager.init: forName found Class "
                                   + name);

            //cast this object to correct instance at runtime.
            provider = (DataProviderInterface) Class.forName(className).newInstance();

            if ( debug )
                System.out.println("DataManager.init: created instance of DataProviderInterface "
                                   + className);

            // Only a successful creation replaces the field. On either failure the method returns
            // null, but any provider kept from an earlier call stays in this.provider.
            this.provider = provider;
            return this.provider;

        }
        catch(ClassNotFoundException toRethrow ) {
            System.out.println( "DataManager.init: could not find requested class: "
                                + className);
            // This only clears the local variable, not this.provider.
            provider = null;
            return provider;
        }
        catch( Exception toRethrow ) {
            System.out.println( "DataManager.init: problems instantiating requested class: "
                                + className);
            provider = null;
            return provider;
        }

    } // end createProvider()

    /**
     * Load the data (cells) from the provider, process any fixed attributes
     * and build up the node elements in memory.
     *
     * The cell data loaded is considered to be N attributes for each of M
     * elements (1:N relationship)
     *
     * @param applet the FieldApplet object, all the stuff we need to get data
     *        out of the properties is here
     * @param tm the TreeMapData object that is filled with Node data items.
     *           This object is then later queried for pertinent information.
     * @param macro the optional Macro item
     * @return number of records loaded
     */
    public int loadData(FieldApplet applet,
                        TreeMapData tm,
                        Macro           macro,
                        int             configChoice,
                        int startRow,
                        FastVector unknownGroups,
                        boolean bDebug) {

        debug = bDebug;
        String sValueNames    = applet.getParameter("tm.value_names");
        String sOptionalNames = applet.getParameter("tm.optional_names");
        String sOptionalValues= applet.getParameter("tm.optional_values");
        String[] valueNames   = Statics.parseStrings(sValueNames, "|");
        String[] optionalNames= Statics.parseStrings(sOptionalNames,"|");
        String[] optionalValues=Statics.parseStrings(sOptionalValues,"|");
        int      numLoaded    = 0;

        try {

            // Get the cell data types to determine which data types are
            // going to be loaded. This generates the initial dataTypeCount
            String sCellTypes         = applet.getParameter("tm.data_provider.data_types.cells");
            // When the parameter is absent the array is null, which makes dataTypeCount 0 and
            // makes setupDataTypes return -1.
            String[] sCellTypeArray   = (sCellTypes==null)? null:
                                         Statics.parseStrings(sCellTypes, ',');
            // Use the array of String data types to compute the size of the arrays needed
            setupDataTypeCounts(sCellTypeArray);

            // Set up the attribute names for each attribute. Each
            // attribute represents a column in the provider data set.
            boolean[] screened     = new boolean[valueNames.length];
            // These arrays must be allocated after setupDataTypeCounts, because their length is
            // the dataTypeCount it sets.
            int[] valueIndices     = new int[dataTypeCount];
            int[] dataTypeKinds    = new int[dataTypeCount];
            String[] columnNames   = new String[dataTypeCount];

            // Now based on the arrays built above, figure out the number of numeric
            // values found here.
            int numerics = setupDataTypes(valueNames,
                                          screened,
                                          valueIndices,
                                          columnNames,
                                          tm,
                                          null,
                                          dataTypeKinds,
                                          sCellTypeArray);

            if ( debug )
                System.out.println("setupDataTypes: returned num_numerics = "
                                   + numerics);

            // optional (non-data) values from snapshot file are text types
            for(int i=0; i < optionalNames.length; i++){
                // Optional names are declared after the provider columns and are not added to
                // columnNames. The provider is never asked for them; loadRecords fills them per
                // node from optionalValues.
                tm.newDataType(optionalNames[i]+"|TEXT", null);
            }

            //finish up setup of column values, now DataType objects
            tm.finishDataTypes(null);

            // initialize the provider with the data source info
            URL documentBase       = applet.getDocumentBase();
            URL codeBase           = applet.getCodeBase();
            String sFiles          = applet.getParameter("tm.data_provider.info");

            // init has to come before publishCellAttributes and loadRecords, which both use the
            // provider's data source.
            provider.init(documentBase, codeBase, sFiles);

            // tell the provider which columns will be read
            provider.publishCellAttributes(columnNames);

            // Finally, load the data for each node, period!
            numLoaded = loadRecords(applet,
                                    tm, macro,
                                    unknownGroups,
                                    debug,
                                    valueIndices,
                                    numerics,
                                    columnNames,
                                    optionalNames,
                                    optionalValues,
                                    null,
                                    null,
                                    dataTypeKinds);

            provider.close();

        } catch (Exception ex) {
            // Any exception during setup or provider access ends up here. loadRecords catches its
            // own errors, so numLoaded is still 0 when this is reached from setup.
            System.out.println("catch: error connecting or reading from DPI datasource");
        }

        if ( numLoaded == 0 ){
            System.out.println("There is no Honeycomb data to load.");
        }

        return numLoaded;
    } // end loadData

    /**
     * Load a set of records from the provider, optionally loading only the
     * records that are specifically associated with a given group as
     * determined by a key value. For loading 'regular' top level nodes, this
     * method is passed null for group and groupkey. Optional values are
     * computed for each inserted node.
     * @param tm the data store to insert into
     * @param unknown list collecting the values that are stored as indices
     * @param debug debug flag for output
     * @param valueIndices index of each column in the numeric values, or -1
     * @param numValues number of numeric values per record
     * @param columnNames [in] list of column names for the datatypes im reading in..
     * @param optionalNames optional memory only attribute names.
     * @param optionalValues optional memory only attribute values.
     * @param groupName the name to load (null for top level nodes)
     * @param groupKey key to match for when/if to not load a record
     * @param dataTypeKinds array containing the enumerated type of each column
     *                 in the data to assist in type safe handling of values
     * @return number of records loaded; loading stops at the first failing record
     */
    private int loadRecords(FieldApplet applet,
                            TreeMapData tm, Macro macro,
                            FastVector unknown, boolean debug, int[] valueIndices, int numValues, String[] columnNames,
                            String[] optionalNames, String[] optionalValues, String groupName,
                            String groupKey, int[] dataTypeKinds)
                            throws Exception {

        int            j;
        String         s         = null;
        int            numLoaded = 0;
        // Lives for this call only. Within one load, a repeated string maps to the same index in
        // unknown.
        FastHashtable  seenBefore = new FastHashtable(33);
        // Reused for every record. loadCellData overwrites it, so nothing from it may be kept past
        // one iteration.
        String[]       lexemes = new String[dataTypeCount];
        int            talpha = -1;

        try {

            // lexemes array will be filled with values read in from the provider,
            // -1 means there are no more records
            while( (talpha=provider.loadCellData(lexemes)) != -1) {
                // Allocated per record because the array is handed to tm.insert along with ht.
                double[] f          = new double[numValues];
                FastHashtable ht    = new FastHashtable(19);
                boolean bHasTag     = false;
                Color   clrt;

                // Counted before the group filter below, so records skipped for a non-matching
                // group still add to numLoaded.
                numLoaded++;

                for ( j = 0;
                      j < dataTypeCount;
                      j++) {

                    //retrieve named data type object to work with
                    DataType data  = tm.getDataType(columnNames[j], groupName);

                    if (data.isScreened()) {//isScreened returns true if not to be included
                        if (debug)
                            System.out.println("Found SCREENED data, skipping column #"+j+" name: "+columnNames[j]+" string: "+s);
                        continue;
                    }

                    // The numeric path needs both a numeric slot from setupDataTypes and data type
                    // 0. Every other column goes through the text path.
                    if ( valueIndices[j] != -1 && data.type == 0 ) {
                        //parseNumber returns an integer if the string has
                        //an 'h' in front of it, else a double number.
                        if ( valueIndices[j] != -1 ) {

                            // Unparsable or empty text is stored as negative infinity, not 0.
                            f[valueIndices[j]] = parseNumber(lexemes[j]);

                        } else {
                            System.out.println("Error: value_indices array does not have valid index");
                        }
                    }
                    else { //process the non numeric stuff
                        s = Statics.doCharSubstitution(lexemes[j]);

                        //tracking tags and regular values get handled here....
                        if( s != null ) {
                            // A non-blank _TRACK_IMG cell tags the node. The stored value is the
                            // configured track image, not the cell text.
                            if( "_TRACK_IMG".equalsIgnoreCase(columnNames[j])
                                && s.trim().length() > 0) {

                                ht.put("_TRACK_IMG",
                                       (Image)applet.settings.get(Statics.TRACK_IMAGE_SETTING));
                                bHasTag = true;
                            }
                            else if( "_TRACK_COL".equalsIgnoreCase(columnNames[j])
                                && s.trim().length() > 0) {

                                // Uses track colour 1, or colour 0 when slot 1 is null.
                                clrt    =
                                ((java.awt.Color[])applet.settings.get(Statics.TRACK_COLORS_SETTING))[1];

                                if( clrt == null ) {
                                    clrt = ((java.awt.Color[])applet.settings.get(Statics.TRACK_COLORS_SETTING))[0];
                                }
                                ht.put("_TRACK_COL", clrt);
                                bHasTag = true;
                            }
                            else{// regular values in snapshot become memory only values
                                // Columns of kind 4 are stored as indices into unknown instead of
                                // as text; see resolveValue.
                                ht.put(columnNames[j],
                                       resolveValue(columnNames[j],
                                                    s, seenBefore, unknown, 0,
                                                    (dataTypeKinds[j] == 4)
                                                    ));
                            }

                        }
                    }

                    if (debug) {
                        System.out.println("handleDataLoad: ht.get("+columnNames[j]+") = "+ht.get(columnNames[j]) );
                        if ( valueIndices[j] != -1 )
                            System.out.print("f["+j+"] "+(f[valueIndices[j]])+",");

                        System.out.println("line"+numLoaded+": "+j+" = "+s);
                    }
                } //repeat for each lexeme loaded for this item

                // When loading a group, skip records whose key does not
                // match the group.
                if (groupName != null && !groupName.equals((String)ht.get(groupKey))) {
                    // The record is dropped without being inserted, but it has already been
                    // counted.
                    continue;
                }

                // The node must exist before the optional values are computed, because fillData
                // takes it as an argument.
                Node n = tm.insert(ht,f,null,groupName);//null for dummy NodeGroup argument.

                // compute the optional values for the new node and add
                // them to the hash table
                if( optionalValues != null ) {
                    // optionalNames is read at the same index, so it must have at least as many
                    // entries as optionalValues.
                    for(int i=0;i < optionalValues.length;i++){
                        // The optional value is a template filled from the applet and the new
                        // node.
                        s = Statics.fillData(optionalValues[i], applet, n);

                        if( "_TRACK_IMG".equalsIgnoreCase(optionalNames[i])
                            && s!= null && s.trim().length() > 0) {

                            ht.put("_TRACK_IMG",
                                   (Image)applet.settings.get(Statics.TRACK_IMAGE_SETTING));
                            bHasTag = true;
                        }
                        else if( "_TRACK_COL".equalsIgnoreCase(optionalNames[i])
                            && s!= null && s.trim().length() > 0) {

                            clrt    =
                            ((java.awt.Color[])applet.settings.get(Statics.TRACK_COLORS_SETTING))[1];

                            if( clrt == null ) {
                                clrt = ((java.awt.Color[])applet.settings.get(Statics.TRACK_COLORS_SETTING))[0];
                            }

                            ht.put("_TRACK_COL", clrt);
                            bHasTag = true;
                        }

                        else{//else create/replace the optional value in HT
                            // Optional values are never stored as indices, but names starting with
                            // "img" still are.
                            ht.put(optionalNames[i], resolveValue(optionalNames[i], s, seenBefore, unknown, 0, false));
                        }

                    }
                }

                //Need to add registering the node in the Applet's hash table
                if( bHasTag )
                    applet.addTrackedCell(n);

                if( debug )
                System.out.println("DataManager: record "
                    + numLoaded + " done");

            } // end while about 1...n


        } catch (Exception ex) {
            // report the first errors only, but keep counting
            if(errorCount++ < 10){
                // The loop has ended at this point, so one failing record stops the whole load.
                // errorCount keeps growing across calls on this instance.
                System.err.println("DataManager: error in record " + (numLoaded) + ": " + ex);
                ex.printStackTrace();
            }else if(errorCount == 10){
                System.err.println("DataManager: There are more than 10 lines with errors; suppressing further error messages");
            }
        }

        // errorCount is the running total for this DataManager, not for this call alone.
        System.out.println("DataManager: read " + numLoaded + " records (cells); there were " + errorCount + " records with errors");
        return numLoaded;

    }

    /**
     * Set the number of data types from the list of data types.
     * Does NOT include optional data in static data in Map.
     *
     * @param tmc String Array containing all the data types expected
     */
    protected void setupDataTypeCounts(String[] tmc) {

        // A null list leaves no columns. The caller's arrays then have length 0 and no record
        // values are read.
        if (tmc == null) {
            dataTypeCount = 0;
            System.out.println("Warning: No data types defined for DataProviderInterface");
        } else {
            dataTypeCount = tmc.length;
            if ( debug )
                System.out.println( "setupDataTypeCounts: num data types = "
                                    + dataTypeCount);
        }
    }

    /**
     * Declare a data type for each provider column and build up the
     * arrays describing the columns.
     *
     * @param names contains the tm.value_names info
     * @param screened not used
     * @param indices receives for each column its index among the numeric
     *                values, or -1 for a non numeric column
     * @param types1 receives the names of the data types found here to be
     *              used for calls to tm.getDataType
     * @param tm the data store object, used to declare/allocate data types
     * @param groupName group name used in error messages
     * @param dataTypeTypes receives the type of each column
     * @param column_names data type definitions from the provider parameter
     * @return the number of numeric columns, or -1 if no data types are defined
     */
    protected int setupDataTypes(String[] names,
                                 boolean[] screened,
                                 int[] indices,
                                 String[] types1,
                                 TreeMapData tm,
                                 String groupName,
                                 int[] dataTypeTypes,
                                 String[] column_names) {

        if(debug)System.out.println("setupDataTypes: start data type parsing:");
        int j;
        // Only allocated when data types exist. It is filled below but never read.
        boolean[] other = ((column_names == null)? null : new boolean[dataTypeCount]);
        int       numFields  = 0;

        for( j=0; other != null && j < dataTypeCount; j++){
            other[j] = false;
        }

        // Returns before touching the output arrays, so they keep their default values.
        if(column_names == null) return -1;//return -1 for number of numerics if no data types
        try{
            if(debug) System.out.println("setupDataTypes: starting load of types, dpiDataTypeCount = "+dataTypeCount);
            for(j=0; j<dataTypeCount; j++) {
                // Each column spec has the form name|TYPE. A spec without '|' makes substring
                // throw, which ends the loop in the catch below and leaves the later columns
                // unset.
                indices[j]=-1; //init all to -1 to indicate a non numeric
                // the name is the part before the '|'
                types1[j] = column_names[j].substring(0, column_names[j].indexOf('|'));

                if(debug) System.out.println("setupDataTypes: creating new data type for column_names["+j+"] = "+types1[j]);
                // newDataType returns true for numeric types. Numeric columns get consecutive
                // slots in column order. For example, text, numeric, numeric gives indices -1, 0,
                // 1 and a return value of 2.
                if( tm.newDataType(column_names[j], null) ) {
                    // numeric types come from call to newDataType
                    if(debug) System.out.println("setupDataTypes: newDataType returned numeric type, value_indices["+j+"] = "+numFields);
                    indices[j] = numFields++;
                }
                other[j] = true;

                // Relies on the data type declared just above being retrievable by its bare name.
                dataTypeTypes[j] = tm.getDataType(types1[j], null).type;
                if(debug) System.out.println("setupDataTypes: setting dataTypeTypes["+j+"] = "+dataTypeTypes[j]);
            }
            if(debug)for(j=0; j<indices.length; j++){
                System.out.println("setupDataTypes: value_indices["+j+"] = "+indices[j]);
            }

        } catch (Exception ex){
            // After a failure, numFields holds only the numeric columns counted before the failing
            // one.
            ex.printStackTrace();

            if( groupName != null ) {
                System.out.println("ERROR: loading group data for group '"+groupName+"': "+ex);
            }
            else {
                System.out.println("ERROR: loading data: "+ex);
            }
        }
        if(debug) System.out.println("");
        return numFields;

    } //end setupDataTypes


    /**
     * Convert a string to a number, stripping non numeric characters.
     *
     * @param inStr the string value to convert to a number
     * @return a valid number or negative infinity on parse errors
     */
    protected double parseNumber(String inStr) {

        // An empty string fails at charAt(0), and a null fails too. Both end in the catch and
        // yield negative infinity.
        double numValue = Double.NEGATIVE_INFINITY;
        try {
            // an 'h' prefix marks a hexadecimal integer
            if(inStr.charAt(0) == 'h') {
                // Only a lowercase 'h' marks hex, so "hFF" gives 255. Values above 7FFFFFFF do not
                // fit an int and give negative infinity.
                numValue = (double)Integer.parseInt(inStr.substring(1), 16);
            }else{
                // Any other string goes through Statics.stripNonNumeric before parsing.
                numValue = (double)Double.valueOf(
                              Statics.stripNonNumeric(inStr)).doubleValue();
            }

        }
        catch (Exception ex) { //catch case of no double found
            numValue = Double.NEGATIVE_INFINITY;
        }

        return numValue;

    } //end parseNumber

    /**
     * Handle basic inserts during data loading based on whether they are
     * new or not. The value obtained by looking up the input value or adding
     * a new one should be used in the subsequect handling.
     *
     * @param name the attribute name
     * @param newval String value to search for or add to list.
     * @param seen hash table containing objects already seen.
     * @param list Vector of already seen values.
     * @param offset 0 based offset added to new indices
     * @param parseString whether the value is stored as an index
     *
     * @return the value itself, or its index for 'img' attributes and
     *         when parseString is set
     */
    protected Object resolveValue(String name, String newval,
                                  FastHashtable seen, FastVector list, int offset, boolean parseString) {

        // Plain values are returned unchanged and are not recorded in seen or list.
        if(!parseString && !name.startsWith("img")) {
            return newval;
        }

        Integer pos = (Integer)seen.get(newval);
        if(pos == null) {
            // A new value gets its position in list plus offset. For example, with 3 entries and
            // offset 0 it gets 3. Later occurrences return the same Integer.
            pos = new Integer(list.size() + offset);

            seen.put(newval, pos);
            list.addElement(newval);
        }
        return pos;
    }


    /**
     * Locate matching string, starting at given index
     * @param s string to match using equals
     * @param in strings to search
     * @param index 0 based first position to compare
     * @return index to match or -1 if not found
     */
    protected int indexOfValue(String s, String[] in, int index) {
        // A null array, or a start index at or past the end, gives -1.
        if(in==null) return -1;
        for( ; index < in.length; index++){
            if( s.equals(in[index]) ) {
                return index;
            }
        }

        return -1;
    }

} // end DataManager class
