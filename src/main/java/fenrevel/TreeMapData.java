package fenrevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import postoffice.FilterMessage;
import postoffice.NotifyMessage;

/**
 * The TreeMapData class holds the leaf nodes of a treemap and builds the group
 * hierarchy over them.  Newly inserted nodes are kept in a pending list until
 * updateArray() is called, which moves them into the node array used by the
 * treemap generation.
 */

public class TreeMapData {

  boolean debug = false;
  HCDataInterface dataInterface;

  /**
   * Leaves in increasing size, kept by insertSorted.
   */
  FastVector sortedNodes = null;
  FastVector pendingNodes = null;

  /**
   * Keyed by defaultKey for the main data, by data source name, and by group name for group
   * attributes.
   */
  FastHashtable typeRegistries = new FastHashtable(11);
  final static Integer defaultKey = new Integer(1);

  GroupDefinitionInterface groupDefinition;
  boolean upToDate = false;

  Node[] nodes = new Node[0];
  int nodeCount = 0;
  int groupCount = 0;

  GroupNode rootGroup = null;

  int maxDepth = 0;

  // color aggregate constants
  final static int MODE_NONE = 0;
  /**
   * MODE_NONE colors groups by a group data value, MODE_ONE by the size-weighted leaf colors,
   * MODE_TWO by their sum.
   */
  final static int MODE_ONE = 1;
  final static int MODE_TWO = 2;

  //default to weighted average aggregation
  int colorAggregation = MODE_ONE;

  //saved data values
  DataType sizeDataType;
  DataType colorDataType;
  boolean hasPostGenAttrs = false;

  // sort order constants
  final static int ORDER_ASC = 0;
  final static int ORDER_DESC = 1;

  //store node color stats for each level
  FastVector levelStats = new FastVector(10, 10);
  FastVector levelColorStats = new FastVector(10, 10);

  //Group color range
  double[] groupColOrig = new double[2];
  /**
   * All of these [low, high] pairs use +inf on both ends to mean unset, which is what
   * updateColorRange and transformSize test for. The per-group range arrays use -inf instead.
   */
  double[] groupColLog = new double[2];

  //Leaf and group color ranges
  double[] colOrig = new double[2];
  double[] colLog = new double[2];

  //stdev log pad / limit
  double[] stdevLog = new double[2];

  //Size range
  double[] sizeRange = new double[2];
  boolean hasZeroSize = false;

  // operation time constants of computational attributes
  private static final int OP_TIME_PRE = 0;
  private static final int OP_TIME_IN = 1;
  private static final int OP_TIME_POST = 2;

  public TreeMapData(boolean debug, GroupDefinitionInterface groupDefinition, FieldApplet dataInterface) {
    this.pendingNodes = new FastVector(128, -1);
    this.typeRegistries.put(defaultKey, new ModelState());
    this.debug = debug;

    this.groupDefinition = groupDefinition;
    this.dataInterface = dataInterface;
  }

  public void destroy() {
    this.nodes = null;
    this.rootGroup = null;
    this.pendingNodes = null;
  }

  public int getDataValueIndex(String name, String dataSourceName) {
    if (name == null || name.length() == 0) {
      return -1;
    } else {
      DataType dt = getDataType(name, dataSourceName);
      if (dt == null) {
        return -1;
      } else {
        return dt.storeIndex;
      }
    }
  }

  /**
   * return the original color range for the groups
   */
  public double[] getGroupColOrig() {
    return groupColOrig;
  }

  /**
   * return the logged color range for the groups
   */
  public double[] getGroupColLog() {
    return groupColLog;
  }

  /**
   * return the original color range for the leaves
   */
  public double[] getColOrig() {
    return colOrig;
  }

  /**
   * return the logged color range for the leaves
   */
  public double[] getColLog() {
    return colLog;
  }

  public double[] getStdevLog() {
    return stdevLog;
  }

  public String toString() {
    if (upToDate) {
      return (rootGroup.toString()+"\n"+nodesToString(1, rootGroup.children));
    } else {
      return nodesToString(0, nodes);
    }
  }

  /**
   * Returns number of data cell levels left.
   */
  public static int depthLeft(Node n, GroupNode root, int depth2) {
    // Walks upward, following auto group links before parents. Levels are counted for the leaf
    // itself, for groups that are not auto groups, and for the root. A group with sortIndex set
    // restarts the count at 1. The first such group fixes the result to its sortIndex minus the
    // levels below it, and a negative difference gives -1. Example: a leaf under one plain group
    // under the root, with depth2 3 and no sortIndex, counts 3 and returns 0.
    int retVal = 0;
    int sIndex = Integer.MIN_VALUE;

    if (n == null) {
      return -1;
    }

    GroupNode gmn;
    if (n instanceof GroupNode) {
      gmn = (GroupNode) n;
    } else {
      gmn = n.parentGroup;
      retVal++;
    }

    while (gmn != null) {
      if (!gmn.isAutoGroup() || gmn == root) {
        retVal++;
      }
      if (gmn.sortIndex != -1) {
        if (sIndex == Integer.MIN_VALUE) {
          sIndex = gmn.sortIndex - retVal;
        }
        if (gmn.sortIndex - retVal < 0) {
          return -1;
        }
        retVal = 1;
      }
      if (gmn == root) {
        if (retVal <= depth2) {
          return sIndex == Integer.MIN_VALUE?(depth2-retVal):sIndex;
        } else {
          break;
        }
      }

      if (gmn.tree != null) {
        gmn = gmn.tree;
      } else {
        gmn = gmn.parentGroup;
      }
    }
    return -1;
  }

  public static boolean autoGroupHierarchy(Node in_node, GroupNode current_node) {
    if (in_node.isAutoGroup()) {
      return true;
    }

    GroupNode gmn;
    if (in_node instanceof GroupNode) {
      gmn = (GroupNode) in_node;
    } else {
      gmn = in_node.parentGroup;
    }

    if (gmn == null) {
      return false;
    }
    // True when the node is an auto group, or when any of its groups below the top is linked into
    // an auto group other than current_node.
    while (gmn.parentGroup != null) {
      if (gmn.tree != null && gmn.tree != current_node) {
        return true;
      }
      gmn = gmn.parentGroup;
    }
    return false;
  }

  public GroupNode findGroup(GroupNode gmn) {
    if (rootGroup == null || gmn == null) {
      return null;
    }
    if (rootGroup.equals(gmn)) {
      return rootGroup;
    }

    if (rootGroup.children.length == 0 || !(rootGroup.children[0] instanceof GroupNode)) {
      return null;
    }
    return findGroupAbove(gmn);
  }

  private GroupNode findGroupAbove(GroupNode gmn) {
    // Resolves the chain above top-down, then picks the equal group among that parent's children,
    // returning this tree's instance.
    GroupNode p = (gmn.tree != null) ? gmn.tree : gmn.parentGroup;
    if (p == null) {
      return rootGroup;
    }
    GroupNode temp = findGroupAbove(p);
    if (temp == null) {
      return null;
    }
    return findGroupIn(gmn, temp.children);
  }

  public DataType getDataType(String name, String dataSourceName) {
    // A leading valuePrepend is ignored, so both forms of a name find the same type. name must not
    // be null.
    if (name.startsWith(Statics.valuePrepend)) {
      name = name.substring(Statics.valuePrepend.length());
    }
    ModelState registry = (dataSourceName == null) ? (ModelState)
        typeRegistries.get(defaultKey) : (ModelState) typeRegistries.get(dataSourceName);
    if (registry == null) {
      return null;
    } else {
      return (DataType) registry.table.get(name);
    }
  }

  public String[] getDataTypeNames(String dataSourceName) {
    return getDataTypeNames(dataSourceName, null);
  }

  /**
   * Returns the names of the data types of the given data source, limited to the
   * given type codes if any are given, or null if the data source is unknown.
   * Screened data types are left out when type codes are given.
   */
  public String[] getDataTypeNames(String dataSourceName, int[] nTypes) {
    String[] retVal = null;

    ModelState registry = (dataSourceName == null) ? (ModelState)
        typeRegistries.get(defaultKey) : (ModelState) typeRegistries.get(dataSourceName);
    if (registry == null) {
      return null;
    }

    Enumeration en = registry.table.elements();

    FastVector temp = new FastVector(20, 20);
    while (en.hasMoreElements()) {
      DataType dt = (DataType) en.nextElement();
      boolean found = false;
      // Screened types are left out only when type codes are given. The order follows hashtable
      // enumeration, not definition order.
      if (nTypes != null) {
        for (int i = 0; i < nTypes.length; i++) {
          if (dt.type == nTypes[i]) {
            if (dt.isScreened()) {
              found = false;
              break;
            }
            found = true;
            break;
          }
        }
      } else {
        found = true;
      }
      if (found) {
        temp.addElement(dt.name);
      }
    }
    retVal = new String[temp.size()];
    temp.copyInto(retVal);
    return retVal;
  }

  public int getDataTypeCount(String dataSourceName) {
    ModelState registry = (dataSourceName == null) ? (ModelState)
        typeRegistries.get(defaultKey) : (ModelState) typeRegistries.get(dataSourceName);
    if (registry == null) {
      return -1;
    } else {
      return registry.table.size();
    }
  }

  public boolean newDataType(String fields) throws Exception {
    return newDataType(fields, null);
  }

  /**
   * Defines a data type from a '|' separated definition.  Type codes: 0 number,
   * 1 date, 2 computational attribute, 3 text, 4 image, 5 tracking image,
   * 6 tracking color, 7 image path, -1 no data.  Returns true for numeric types.
   */
  public boolean newDataType(String fields, String dataSourceName) throws Exception {
    boolean override = false;
    String[] f = Statics.parseStrings(fields, "|");
    ModelState registry = (dataSourceName == null) ? (ModelState)
        typeRegistries.get(defaultKey) : (ModelState) typeRegistries.get(dataSourceName);
    if (registry == null) {
      registry = new ModelState();
      typeRegistries.put(dataSourceName, registry);
    }

    DataType dt = getDataType(f[0], dataSourceName);

    // A repeated name reuses the existing type as enumerated TEXT with a new enumeration map. It
    // keeps its store index and is not added to items again.
    if (dt != null) {
      System.out.println("WARNING: 2 data types with name '" + f[0] +
          "'; assuming it's an enumeration");
      f = new String[]{f[0], "TEXT", "ENUM"};
      override = true;
    } else {
      dt = new DataType();
    }

    try {
      dt.name = f[0];
      f[1] = f[1].toUpperCase();
      //in the simple case of text and an enumeration, the third member
      //is left out of the list, so check here for it
      if (f[f.length-1].equalsIgnoreCase("ENUM")) {
        dt.enumerated = true;
        dt.enumerationMap = new FastHashtable(101);
      }
      if (f[1].equals("NUMBER")) {
        dt.type = 0;
        registry.items.addElement(dt);
        dt.storeIndex = registry.counter++;
      } else if (f[1].equals("DATE")) {
        dt.type = 1;
        dt.dateFormat = new SimpleDateFormat(f[2]);
        registry.items.addElement(dt);
        dt.storeIndex = registry.softLimit++;
      } else if (f[1].equals("COMPATT")) {
        dt.type = 2;
        dt.computation = (ComputationalAttribute) Class.forName("fenrevel." + f[2]).newInstance();
        dt.computation.init(dt.name, f[3], dt.enumerationMap, dataInterface);
        if (dt.computation.getOpTime() == 2) {
          hasPostGenAttrs = true;
        }
        registry.items.addElement(dt);
        dt.storeIndex = registry.hardLimit++;
      } else if (f[1].equals("TEXT")) {
        dt.type = 3;
        if (dt.enumerated && override == false) {
          registry.items.addElement(dt);
          dt.storeIndex = registry.softLimit++;
        }
      } else if (f[1].equals("IMAGE")) {
        dt.type = 4;
      } else if (f[1].equals("IMAGE_PATH")) {
        dt.type = 7;
      } else if (f[1].equals("TRACKING_IMAGE")) {
        dt.type = 5;
      } else if (f[1].equals("TRACKING_COLOR")) {
        dt.type = 6;
      } else if (f[1].equals("NODATA")) {
        dt.type = -1;
      }
    } catch (ClassNotFoundException e) {
      // Any failure while reading the fields, including a missing type or date pattern, is
      // rethrown with the whole definition. The type is then not put into the table.
      throw new Exception("ERROR: bad data type definition - can't find class: "
          + f[2] + " in " + fields);
    } catch (Exception e) {
      throw new Exception("ERROR: bad data type definition: " + fields);
    }
    registry.table.put(f[0], dt);
    return dt.type == 0;
  }

  public void finishDataTypes() {
    finishDataTypes(null);
  }

  public void finishDataTypes(String dataSourceName) {
    ModelState registry = (dataSourceName == null) ? (ModelState)
        typeRegistries.get(defaultKey) : (ModelState) typeRegistries.get(dataSourceName);
    Enumeration en = registry.table.elements();
    while (en.hasMoreElements()) {
      DataType dt = (DataType) en.nextElement();
      //numbers, images and plain text keep their indices
      if (dt.type == 0 || dt.type == 4 ||
         (dt.type == 3 && !dt.enumerated)) {
        continue;
      }
      if (dt.type == 2) {
        // Moves the soft and hard index blocks to sit right after the numeric block, with soft
        // indices based at 1000 and hard ones at 10000. Example: 3 numbers (counter 3) and 2 soft
        // types (softLimit 1002) put a soft index of 1001 at 3 + 1 = 4 and a hard index of 10000
        // at 3 + 2 + 0 = 5. Call this once per data source, since a second call would shift the
        // indices again.
        dt.storeIndex = registry.counter + (registry.softLimit - 1000) + (dt.storeIndex - 10000);
      } else if (dt.storeIndex > registry.counter) {
        dt.storeIndex = registry.counter + (dt.storeIndex-1000);
      }
    }
  }

  public void setPostGenComputationalAttributes(FieldApplet fa, GroupNode groupRoot,
      GroupNode gtree) {
    if (hasPostGenAttrs == false) {
      return;
    }
    //First clear out all of the old color ranges,
    //since we may be visiting these groups lower in the tree in later calls
    if (colorDataType != null) {
      String groupDataName = null;

      if (colorAggregation == MODE_NONE) {
        groupDataName = (String) fa.settings.get(Statics.CURRENT_GROUP_COLOR);
      }
      //reset the group ranges
      groupColOrig[0] = groupColOrig[1] = Double.POSITIVE_INFINITY;
      groupColLog[0] = groupColLog[1] = Double.POSITIVE_INFINITY;
      //reset the data only ranges
      colOrig[0] = colOrig[1] = Double.POSITIVE_INFINITY;
      colLog[0] = colLog[1] = Double.POSITIVE_INFINITY;
      //reset all group colors and ranges
      resetGroupColors(groupDataName);
    }

    //size range
    if (sizeDataType != null) {
      sizeRange[0] = sizeRange[1] = Double.POSITIVE_INFINITY;
      hasZeroSize = false;
      // Sizes, ranges and auto groups are cleared before the post-layout attributes are
      // recomputed, because every step below adds into them rather than overwriting them.
      sortedNodes.removeAllElements();
      groupRoot.leafCount = 0;
      groupRoot.size = 0;
      groupRoot.scale = 0;
    }
    //remove auto-generated groups
    if (colorDataType != null || sizeDataType != null) {
      removeAutoGroups(groupRoot);
    }

    //simple group attribute stats (only valid at the root)
    double[] simpleGroupStats = new double[] {
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, 0, Double.NEGATIVE_INFINITY};
    //size options, plus the count of sized nodes in the last slot
    int[] controls = new int[] {0,0,0,0};
    boolean absolute = ( (Boolean)fa.settings.get(Statics.SIZE_ABS)).booleanValue();
    if (absolute) {
      controls[0] = 1;
    }
    boolean transform = ( (Boolean)fa.settings.get(Statics.SIZE_ORIG)).booleanValue();
    if (transform) {
      controls[1] = 1;
    }
    boolean inverse = ( (Boolean)fa.settings.get(Statics.SIZE_INVERT)).booleanValue();
    if (inverse) {
      controls[2] = 1;
    }

    FastVector computeNames = new FastVector(10,10);
    // 2 is the post-layout operation time. Nodes sized here are counted in controls[3], which
    // becomes the count of sized leaves in computeSizeRange.
    setupAttributes(fa, 2, simpleGroupStats, computeNames, controls);
    if (colorDataType != null) {
      //compute a simplified standard deviation at the global level
      if (simpleGroupStats[0] != Double.NEGATIVE_INFINITY) {
        simpleGroupStats[0] = Math.sqrt(simpleGroupStats[0]);
      }
      double allowPad = ((Double)fa.settings.get(Statics.COLOR_STDEV_LIMIT)).doubleValue();
      computeStdevRange(simpleGroupStats[1], allowPad, simpleGroupStats[0]);

      //build up color stats for the levels below the root
      clearLevelStats();
      if (groupRoot.children.length > 0 && groupRoot.children[0].isGroup()) {
        collectLevelStats(groupRoot.children, 1);
      }
    }
    if (sizeDataType != null) {
      computeSizeRange(controls[3], fa);
    }

    //re-sort the tree and re-generate the auto-grouping levels
    if (sizeDataType != null || colorDataType != null) {
      sortGroupTree(groupRoot, ( (Boolean) fa.settings.get(Statics.COLOR_INVERT)).booleanValue());
      createAutoGroups(fa,maxDepth,groupRoot,
                            ( (Integer) fa.settings.get(Statics.AUTOGROUP_MIN_UNGROUPED)).intValue(),
                            ( (Integer) fa.settings.get(Statics.AUTOGROUP_MIN_GROUPS)).intValue(),
                            ( (Integer) fa.settings.get(Statics.AUTOGROUP_MIN_SIZE)).intValue(),
                            1, groupRoot.sortMode);
    }

    String[] simpleNames = new String[computeNames.size()];
    computeNames.copyInto(simpleNames);

    //run any dynamic functions related to the attributes we just calculated
    runDynamicFunctions(groupRoot, fa, simpleNames);

    if (debug) {
      System.out.print("after post-gen comp attrs:\n"+toString());
    }

    System.runFinalization();
    System.gc();
  }

  private void clearLevelStats() {
    // Slot 0 stands for the root level, so level n is found at index n.
    levelStats.removeAllElements();
    levelStats.addElement(null);
    levelColorStats.removeAllElements();
    levelColorStats.addElement(null);
  }

  public boolean setPreGenComputationalAttributes(FieldApplet fa) {
    //first find out what predefined attribute data we're talking about here
    String sizeName = (String) fa.settings.get(Statics.CURRENT_SIZE);
    String colorName = (String) fa.settings.get(Statics.CURRENT_COLOR);

    // Size and color are recorded here only when they come from computational attributes evaluated
    // after layout (op time other than 0). generateTreemap then leaves their sizing and coloring
    // to setPostGenComputationalAttributes.
    sizeDataType = (sizeName == null) ? null : getDataType(stripSuffix(sizeName), null);
    colorDataType = (colorName == null) ? null : getDataType(stripSuffix(colorName), null);

    //keep only computational attributes that are not evaluated before layout
    if (sizeDataType != null && (sizeDataType.type != 2 ||
        sizeDataType.computation.getOpTime() == 0)) {
      sizeDataType = null;
    }
    if (colorDataType != null && (colorDataType.type != 2 ||
        colorDataType.computation.getOpTime() == 0)) {
      colorDataType = null;
    }

    return setupAttributes(fa, 0, null, null, null);
  }

  private String stripSuffix(String suffixedName) {
    int index = suffixedName.indexOf('^');
    if (index > 0) {
      return suffixedName.substring(0, index);
    }
    return suffixedName;
  }

  private boolean setupAttributes(FieldApplet fa,
                                  int operationTime,
                                  double[] gstats,
                                  FastVector names,
                                  int[] controls) {
    boolean hasEnums = false;

    // Group-level attributes are registered under the current group name as the data source.
    ModelState registry = (ModelState)typeRegistries.get( (String)fa.settings.get(Statics.CURRENT_GROUP));

    //do the group attributes first
    if (registry != null) {
      Enumeration en = registry.table.elements();
      while (en.hasMoreElements()) {
        DataType dt = (DataType)en.nextElement();
        if (dt.type == 2 && dt.computation.getOpTime() == operationTime) {
          //clear any old ranges data
          dt.resetRange();
          dt.computation.setup(dt.name, fa, dt.enumerationMap);

          // rootGroup must have at least one child here. Attributes are computed one group level
          // at a time, top-down.
          if (rootGroup.children[0].isGroup()) {
            //now traverse the group hierarchy and let the attributes process accordingly
            GroupNode[] temp = toGroupArray(rootGroup.children);
            setupGroupAttributes(temp, fa, dt);
          }
        }
      }
    }

    Enumeration en = ( (ModelState) typeRegistries.get(defaultKey)).table.elements();
    while (en.hasMoreElements()) {
      DataType dt = (DataType) en.nextElement();
      if (dt.type == 2 && dt.computation.getOpTime() == operationTime) {
        //clear any old ranges data
        dt.resetRange();
        dt.computation.setup(dt.name, fa, dt.enumerationMap);
        if (names != null) {
          names.addElement(dt.name);
        }
        if (dt.enumerated) {
          hasEnums = true;
        }
        computeAttributes(nodes, nodeCount, fa, dt, gstats, controls);
      }
    }
    return hasEnums;
  }

  private void setupGroupAttributes(GroupNode[] temp, FieldApplet fa, DataType dt) {
    computeAttributes( (Node[]) temp, temp.length, fa, dt, null, null);
    for (int j = 0; j < temp.length; j++) {
      if (temp[j].children[0].isGroup()) {
        setupGroupAttributes(toGroupArray(temp[j].children), fa, dt);
      }
    }
  }

  private GroupNode[] toGroupArray(Node[] children) {
    GroupNode[] temp = new GroupNode[children.length];
    System.arraycopy(children, 0, temp, 0, children.length);
    return temp;
  }

  private void computeAttributes(Node[] temp, int depth, FieldApplet fa,
                                 DataType dt, double[] gstats, int[] controls) {
    for (int j = 0; j < depth; j++) {
      ComputationalAttribute ca = (ComputationalAttribute) temp[j].getData(dt.name);
      temp[j].values[dt.storeIndex] = (ca == null) ? Double.NEGATIVE_INFINITY :
          ca.computeValue(dt.name, temp[j], fa, dt.enumerationMap);
      dt.updateRange(temp[j].values[dt.storeIndex]);

      if (dt == colorDataType) {
        double value = temp[j].colorValue = temp[j].values[dt.storeIndex];
        if (value != Double.NEGATIVE_INFINITY) {
          updateColorRange(temp[j], colOrig, colLog);
          accumulateStats(temp[j].colorValue, gstats);
          if (temp[j].parentGroup != null) {  // don't propagate if we're the root
            propagateColorRange(temp[j].parentGroup, temp[j], value, true, "_COLOR_RANGE_", "_COLOR_RANGE_LOG_");
          }
        }
      }

      if (dt == sizeDataType) {
        if (temp[j].parentGroup == null) {
          //the root gets no size from here
          continue;
        }
        temp[j].size = temp[j].values[dt.storeIndex];
        if (temp[j].size != Double.NEGATIVE_INFINITY) {
          if (controls[0] == 1) {
            temp[j].size = Math.abs(temp[j].size);
          }
          if (controls[2] == 1 && temp[j].size != 0) {
            //cross the zero-line if necessary to do inverse scaling
            if (dt.min <= 0 && dt.max > 0) {
              temp[j].size = -temp[j].size;
            } else {
              temp[j].size = 1/temp[j].size;
            }
          }
          transformSize(temp[j], controls[1] == 1);
          rootGroup.size += temp[j].size;
          //count the nodes with a size
          controls[3] ++;
        }
        insertSorted(temp[j]);
      }
    }
  }

  /**
   * Creates a node and queues it for the default data source, or hands it to the
   * group definition for a named data source.  Queued nodes join the node array
   * when updateArray() is called.
   */
  public Node insert(FastHashtable props, double[] values, String[] labels) throws Exception {
    return insert(props, values, labels, null);
  }

  public Node insert(FastHashtable props, double[] values, String[] labels,
                     String dataSourceName) throws Exception {
    return insert(newNode(props, values, labels, dataSourceName), dataSourceName);
  }

  public Node insert(Node node, String dataSourceName) {
    if (dataSourceName == null) {
      pendingNodes.addElement(node);
      upToDate = false;
    } else {
      groupDefinition.addGroupCell(dataSourceName, node);
    }
    return node;
  }

  public Node newNode(FastHashtable props, double[] values, String[] labels, String dataSourceName)
      throws Exception {
    ModelState registry = (dataSourceName == null) ? (ModelState)
        typeRegistries.get(defaultKey) : (ModelState) typeRegistries.get(dataSourceName);
    double[] tempValues = values;
    // Values may cover only the numeric block. The extra slots start at 0 and are filled below for
    // dates, attributes and enumerated text.
    if (tempValues.length != registry.items.size()) {
      tempValues = new double[registry.items.size()];
      System.arraycopy(values, 0, tempValues, 0, values.length);
    }

    for (int i = 0; i < registry.items.size(); i++) {
      DataType dt = (DataType) registry.items.elementAt(i);
      if (dt.type == 0) {
        if (dt.enumerated == true) {
          // For numbers, occurrences counts every value, while for enumerated text it counts
          // distinct labels.
          Double key = new Double(tempValues[dt.storeIndex]);
          dt.enumerationMap.put(key, key);
          dt.occurrences++;
        }
        dt.updateRange(tempValues[dt.storeIndex]);
      } else {
        //we must fill in the 'hard' data from properties
        if (dt.type == 1) {
          String dateString = (String) props.get(dt.name);
          Date tempDate = null;
          if (dateString == null) {
            tempValues[dt.storeIndex] = Double.NEGATIVE_INFINITY;
          } else {
            boolean validParsing = true;
            try {
              tempDate = dt.dateFormat.parse(dateString);
            } catch (ParseException e) {
              validParsing = false;
            }
            if (validParsing) {
              // Dates are stored as Julian day numbers. A missing or unparseable date becomes
              // -inf.
              tempValues[dt.storeIndex] = Statics.toJulianDate(tempDate);
              if (dt.enumerated == true) {
                if (!dt.enumerationMap.containsKey(props.get(dt.name))) {
                  //use the original value as the key, but use the julian date as the 'value'
                  dt.enumerationMap.put(props.get(dt.name), new Double(tempValues[dt.storeIndex]));
                }
                dt.occurrences++;
              }
            } else {
              tempValues[dt.storeIndex] = Double.NEGATIVE_INFINITY;
            }
          }
        } else if (dt.type == 2) {
          //replace the raw string with its attribute instance
          ComputationalAttribute ca = dt.computation.getAttributeInstance( (String)props.get(dt.name), dt.enumerationMap);
          props.put(dt.name, ca);
        } else if (dt.type == 3 && dt.enumerated == true) {
          String tempStr = (String) props.get(dt.name);
          if (tempStr != null) {
            Number temp = (Number) dt.enumerationMap.get(tempStr);
            // A store index below counter means the name duplicated a NUMBER type, so each text
            // label is mapped to the node's numeric value. Otherwise labels get codes in
            // first-seen order: "red", "blue", "red" gives 0, 1, 0.
            if (dt.storeIndex < registry.counter) {
              //the value lies within the numeric data, so map the text to the given value
              if (temp == null) {
                dt.enumerationMap.put(props.get(dt.name), new Double(tempValues[dt.storeIndex]));
                dt.occurrences++;
              }
            } else {
              if (temp == null) {
                dt.enumerationMap.put(props.get(dt.name), new Integer(dt.occurrences));
                tempValues[dt.storeIndex] = dt.occurrences++;
              } else {
                tempValues[dt.storeIndex] = temp.doubleValue();
              }
            }
          } else {
            tempValues[dt.storeIndex] = Double.NEGATIVE_INFINITY;
          }
        }
        //accumulate any ranges for the hard types
        dt.updateRange(tempValues[dt.storeIndex]);
      }
    }
    return (new Node(props, tempValues, labels, this));
  }

  /**
   * Deletes all nodes with the specified node value and value type.  Returns number of nodes deleted.
   */
  public int delete(int valueIndex, double value) {
    int count = 0;
    for (int i = 0; i < nodeCount; i++) {
      if (nodes[i].getValue(valueIndex) == value) {
        // Swap-remove: the last live node fills the hole, so node order is not kept. i is stepped
        // back so the moved node is tested too. The array keeps its length, and the freed tail
        // slots are null until updateArrayAfterDelete().
        nodes[i] = nodes[--nodeCount];
        nodes[nodeCount] = null;
        count++;
        i--;
      }
    }
    return count;
  }

  /**
   * Deletes the first node found with the specified node value and value type.
   * Returns the deleted node.
   */
  public Node deleteFirst(int valueIndex, double value) {
    Node retVal = null;
    for (int i = 0; i < nodeCount; i++) {
      if (nodes[i].getValue(valueIndex) == value) {
        retVal = nodes[i];
        nodes[i] = nodes[--nodeCount];
        nodes[nodeCount] = null;
        break;
      }
    }
    return retVal;
  }

  /**
   * Deletes all nodes comparing with the specified node value and value type, and direction of
   * comparison, where -1 indicates less than, 0 indicated equal, and 1 indicated greater than.
   * Returns number of nodes deleted.
   */
  public int delete(int valueIndex, double value, int comparison) {
    int count = 0;
    for (int i = 0; i < nodeCount; i++) {
      double tempValue = nodes[i].getValue(valueIndex);
      // -inf values are never deleted. Example: value 10 with comparison -1 deletes nodes below
      // 10.
      if (tempValue != Double.NEGATIVE_INFINITY) {
        double temp = tempValue - value;
        if ((temp < 0 && comparison < 0) || ( (temp == 0) && comparison == 0) ||
            ( (temp > 0) && comparison > 0)) {
          nodes[i] = nodes[--nodeCount];
          nodes[nodeCount] = null;
          count++;
          i--;
        }
      }
    }
    return count;
  }

  /**
   * Updates node values, name, and description with given values with given valueIndex and value
   * to be matched.  Values will not be updated if a particular member is null.  Returns number of
   * nodes updated.
   */
  public int update(int valueIndex, double value, String name, String description,
                    double[] values, String[] labels) {
    int count = 0;
    for (int i = 0; i < nodeCount; i++) {
      if (nodes[i].getValue(valueIndex) == value) {
        setNodeFields(nodes[i], name, description, values, labels);
        count++;
      }
    }
    return count;
  }

  /**
   * Copies array of pending nodes into flat structure of nodes.
   */
  public void updateArray() {
    int length = pendingNodes.size();
    Node[] tempNodes = new Node[length+nodeCount];
    if (nodeCount != 0) {
      // Pending nodes take the front of the new array and existing nodes follow them. Example: 3
      // pending and 5 existing give 8 slots, with pending at 0..2 and the old nodes at 3..7.
      System.arraycopy(nodes, 0, tempNodes, length, nodeCount);
    }
    pendingNodes.copyInto(tempNodes);
    pendingNodes.removeAllElements();
    nodes = tempNodes;
    nodeCount += length;

    if (sortedNodes != null) {
      ( (FastVector) sortedNodes).removeAllElements();
    }
    sortedNodes = new FastVector(nodeCount, 0);
    upToDate = true;
    System.runFinalization();
    System.gc();
  }

  /**
   * Shrinks the internal node array to the nodes before the first empty slot.
   * Used after delete(...) is called to reduce array size.
   */
  public void updateArrayAfterDelete() {
    // Trims the array at the first null slot. This only holds all live nodes because the deletes
    // pack them at the front.
    int nullIndex = 0;
    boolean isNull = false;
    for (nullIndex = 0; nullIndex < nodes.length; nullIndex++) {
      if (nodes[nullIndex] == null) {
        isNull = true;
        break;
      }
    }
    if (isNull) {
      Node[] tempNodes = new Node[nullIndex];
      nodeCount = nullIndex;
      System.arraycopy(nodes, 0, tempNodes, 0, nodeCount);
      nodes = tempNodes;
    }
    upToDate = true;
    System.runFinalization();
    System.gc();
  }

  /**
   * Constructs the Treemap and returns the root group node
   */
  public GroupNode generateTreemap(FieldApplet fa, int depth) throws Exception {
    if (upToDate == false) {
      throw new RuntimeException("Treemap not updated after inserting nodes");
    }
    maxDepth = depth;
    int sizeIndex = -1;
    int colorIndex = -1;
    DataType dt = null;

    try {
      //if we can find a size tag in the model properties then use it
      String sizeTag = (String) fa.settings.get(Statics.CURRENT_SIZE);
      // Only the size tag has its '^' suffix removed. A missing or unknown size leaves sizeIndex
      // at -1 silently, and every leaf then gets the fill size.
      int temp = sizeTag.indexOf('^');
      if (temp > 0) {
        sizeTag = sizeTag.substring(0, temp);
      }

      dt = getDataType(sizeTag, null);
      sizeIndex = dt.storeIndex;
    } catch (Exception e) {
      //no usable size tag: leave the size index unset
    }

    try {
      String colorTag = (String) fa.settings.get(Statics.CURRENT_COLOR);
      colorIndex = getDataType(colorTag, null).storeIndex;
    } catch (Exception e) {
      System.err.println("WARNING: invalid color value: " + fa.settings.get(
          Statics.CURRENT_COLOR));
    }

    String groupDataName = readAggregation(fa.settings);
    //get the user defined set of group definitions
    String groupType = (String) fa.settings.get(Statics.CURRENT_GROUP);

    FastHashtable groupFilters = (FastHashtable) fa.settings.get(Statics.FILTERS);
    String[] filterNames = (String[]) fa.settings.get(Statics.FILTERS_ORDER);
    Object[] filterData = null;
    if (filterNames != null) {
      if (groupFilters == null) {
        filterData = null;
      } else {
        // FILTERS_ORDER sets the order and drops names not in FILTERS. Example: 3 filters with 2
        // of them named in the order give an array of 2.
        filterData = new Object[groupFilters.size()];
        int dCnt = 0;
        for (int i = 0; i < filterNames.length; i++) {
          if (groupFilters.containsKey(filterNames[i])) {
            filterData[dCnt++] = groupFilters.get(filterNames[i]);
          }
        }
        if (dCnt < filterData.length) {
          Object[] trimmed = new Object[dCnt];
          System.arraycopy(filterData, 0, trimmed, 0, dCnt);
          filterData = trimmed;
        }
      }
    } else {
      filterData = (groupFilters == null) ? null : groupFilters.getElementArray();
    }

    if (debug) {
      System.out.println("Gen Treemap: " + groupType + " sizevar:" + sizeIndex + " colorvar:" + colorIndex);
    }

    rootGroup = groupDefinition.buildGroupTree(groupType, fa);

    //send out a note about the new root group
    NotifyMessage msg = new NotifyMessage(null, 16, null);
    msg.setObject1(rootGroup);
    msg.setObject2(fa);
    fa.sendPOmessage(msg);
    if (debug) {
      System.out.println("group tree built");
    }

    rootGroup.selectedColor = (Color) fa.settings.get(Statics.GROUP_BG_COLOR);

    //reset the group ranges
    groupColOrig[0] = groupColOrig[1] = Double.POSITIVE_INFINITY;
    groupColLog[0] = groupColLog[1] = Double.POSITIVE_INFINITY;
    //reset the data only ranges
    colOrig[0] = colOrig[1] = Double.POSITIVE_INFINITY;
    colLog[0] = colLog[1] = Double.POSITIVE_INFINITY;

    //stats used to calculate the average size, if needed
    sizeRange[0] = sizeRange[1] = Double.POSITIVE_INFINITY;
    hasZeroSize = false;
    sortedNodes.removeAllElements();

    boolean absolute = ( (Boolean) fa.settings.get(Statics.SIZE_ABS)).booleanValue();
    boolean transform = ( (Boolean) fa.settings.get(Statics.SIZE_ORIG)).booleanValue();
    boolean inverse = ( (Boolean) fa.settings.get(Statics.SIZE_INVERT)).booleanValue();
    double[] simpleGroupStats = new double[] {
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, 0, Double.NEGATIVE_INFINITY};
    rootGroup.linkedList = new ObjectList();

    int treeCount = addLeaves(sizeIndex, colorIndex, rootGroup,
                              absolute, transform, inverse, dt, filterData,
                              fa, simpleGroupStats);

    if (debug) {
      System.out.println("leaves added");
    }

    if (groupDataName != null) {
      resetGroupColors(groupDataName);
    }
    //compute simplified standard deviation at the root branch and below
    if (colorDataType == null) {
      if (simpleGroupStats[0] != Double.NEGATIVE_INFINITY) {
        simpleGroupStats[0] = Math.sqrt(simpleGroupStats[0]);
      }
      double allowPad = ((Double)fa.settings.get(Statics.COLOR_STDEV_LIMIT)).doubleValue();
      computeStdevRange(simpleGroupStats[1], allowPad, simpleGroupStats[0]);
    }
    if (sizeDataType == null) {
      // Skipped when size comes from a post-layout attribute, which then computes the size range
      // itself.
      computeSizeRange(treeCount, fa);
    }

    //add autogroups
    if (sizeDataType == null && colorDataType == null) {
      // Children must be sorted by decreasing size before auto groups are made, because the split
      // takes every child after the first small one.
      sortGroupTree(rootGroup,
                    ( (Boolean) fa.settings.get(Statics.COLOR_INVERT)).booleanValue());
      createAutoGroups(fa,depth,rootGroup,
                            ( (Integer) fa.settings.get(Statics.AUTOGROUP_MIN_UNGROUPED)).intValue(),
                            ( (Integer) fa.settings.get(Statics.AUTOGROUP_MIN_GROUPS)).intValue(),
                            ( (Integer) fa.settings.get(Statics.AUTOGROUP_MIN_SIZE)).intValue(),
                            1, rootGroup.sortMode);
    }

    if (debug) {
      System.out.println("autogroups inlined");
    }

    if (colorDataType == null) {
      //traverse up the tree from all leaves and propagate color data up the tree
      for (int i = 0; i < nodeCount; i++) {
        if (nodes[i].parentGroup != null && nodes[i].colorValue != Double.NEGATIVE_INFINITY) {
          propagateColorRange(nodes[i].parentGroup, nodes[i],
              nodes[i].getValue(colorIndex),
              true, "_COLOR_RANGE_", "_COLOR_RANGE_LOG_");
        }
      }
    }

    if (debug) {
      System.out.println("parent colors updated");
    }

    clearLevelStats();
    if (rootGroup.children.length > 0 && rootGroup.children[0].isGroup()) {
      collectLevelStats(rootGroup.children, 1);
    }

    runDynamicFunctions(rootGroup, fa, null);
    if (debug) {
      System.out.print(this.toString());
    }
    System.runFinalization();
    System.gc();
    return rootGroup;
  }

  private void computeSizeRange(int treeCount, FieldApplet fa) {
    int sizeMethod = ( (Integer) fa.settings.get(Statics.CELL_SIZE_NA)).intValue();
    double ratio = ((Double) fa.settings.get(Statics.SIZE_RATIO)).doubleValue();
    // The setting is squared, so it is compared against 1 and used as the target high/low ratio in
    // squared form.
    ratio *= ratio;
    double size_exp = 1;
    double offset = 0;
    double adjust = 1;
    double zeroSize = 0;
    double noSize = 1;

    //first do the transformations for negative values
    if (treeCount > 0) {
      // Shifts ranges that contain negatives so the sizes become positive. Crossing zero, -5..20
      // gives adjust 5/(0.01*20) = 25 and offset 5 + 0.5 = 5.5, so the high end becomes 20*25 +
      // 5.5 = 505.5 and the low end -5 + 5.5 = 0.5. Entirely negative, -10..-2 gives offset 2 + 10
      // = 12, so the range becomes 2..10.
      if (sizeRange[0] < 0 && sizeRange[1] > 0) {
        //crossing zero
        adjust = -sizeRange[0] / (0.01 * sizeRange[1]);
        offset = -sizeRange[0] - sizeRange[0] / 10.0;
      } else if (sizeRange[1] < 0) {
        //entirely negative
        offset = -sizeRange[1] - sizeRange[0];
      } else {
        // No leaf had a size: the range becomes 0..0 and offset 1 keeps the filled-in sizes
        // positive.
        if (sizeRange[0] == Double.POSITIVE_INFINITY) {
          //no sized nodes
          sizeRange[0] = sizeRange[1] = 0;
          offset = 1;
        } else if (hasZeroSize) {
          //this can't use infinity as a ratio, so bring the low end down to a
          //small positive value
          if (sizeRange[1] / sizeRange[0] < 100) {
            zeroSize = sizeRange[0] / 10.0;
          } else {
            zeroSize = sizeRange[0]
                - Math.min(sizeRange[0] /
                           sizeRange[1],
                           sizeRange[0] / 2);
          }
          sizeRange[0] = zeroSize;
        } else if (ratio > 1) {
          adjust = 1 / sizeRange[0];
        }
      }

      sizeRange[1] *= adjust;
      sizeRange[1] += offset;
      // Only a positive low end is scaled, matching applySizeTransform, which scales positive
      // sizes only.
      if (sizeRange[0] > 0) {
        sizeRange[0] *= adjust;
      }
      sizeRange[0] += offset;

      //determine noSize fill value based on option
      switch (sizeMethod) {
        // Fill size for leaves without a size. 0 is the mean of the raw sizes summed into
        // rootGroup.size (30 over 3 sized leaves gives 10), 1 is the low end and 2 the high end.
        // Any other setting leaves it at 1.
        case 0:
          noSize = rootGroup.size / (treeCount);
          break;
        case 1:
          noSize = sizeRange[0];
          break;
        case 2:
          noSize = sizeRange[1];
          break;
      }
      //now, we know the highest and lowest size absolutes within the tree
      if (ratio < 1) {
        //linear sizing
      } else if (ratio == 1) {
        //equal sizing
        size_exp = 0;
        // Exponent 0 turns every leaf size into 1 in applySizeTransform.
        sizeRange[0] = sizeRange[1] = 1;
      } else if (sizeRange[1] != sizeRange[0]) {
        //geometric sizing
        size_exp = Math.log(ratio) /
            Math.log(sizeRange[1] / sizeRange[0]);
        sizeRange[0] = Math.pow(sizeRange[0], size_exp);
        sizeRange[1] = Math.pow(sizeRange[1], size_exp);
        if (debug) {
          System.out.println("*** size_exp: " + size_exp);
          System.out.println("*** size_range[HI]: " + sizeRange[1] + " size_range[LO]: " +
              sizeRange[0]);
        }

      }
    }

    //traverse the tree in a bottom up fashion and assign cell leaf counts / sizes based
    //on the value / ratio.
    rootGroup.size = rootGroup.scale = 0;
    applySizeTransform(rootGroup.children, noSize, size_exp, offset, adjust, zeroSize);
    if (debug) {
      System.out.println("size ratio=" + ratio + ", max/min size:" + sizeRange[1] + "/" +
                         sizeRange[0] +
                         ", size_exp:" + size_exp + ", offset:" + offset);
    }
  }

  private String readAggregation(FastHashtable settings) {
    //color aggregation mode for the groups
    String tempColorAgg = (String) settings.get(Statics.CURRENT_GROUP_COLOR_SPEC);
    // Any spec other than WEIGHTED_AVERAGE or SUM selects MODE_NONE and returns the name of the
    // group color data. The spec setting must be present.
    if (tempColorAgg.equalsIgnoreCase("WEIGHTED_AVERAGE")) {
      colorAggregation = MODE_ONE;
    } else if (tempColorAgg.equalsIgnoreCase("SUM")) {
      colorAggregation = MODE_TWO;
    } else {
      colorAggregation = MODE_NONE;
    }
    if (colorAggregation == MODE_NONE) {
      return (String) settings.get(Statics.CURRENT_GROUP_COLOR);
    } else {
      return null;
    }
  }

  /**
   * Reloads the leaf color values from the given value index and updates the color ranges.
   */
  public void reAssignColorData(int colorValIndex) {
    double tempValue;
    double[] simpleGroupStats = new double[] {
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, 0, Double.NEGATIVE_INFINITY};

    for (int i = 0; i < this.nodes.length; i++) {
        // Ranges and group colors are extended here, not reset, so reset them beforehand.
        if (colorValIndex != -1) {
          nodes[i].colorValue = tempValue = nodes[i].getValue(colorValIndex);
        } else {
          nodes[i].colorValue = tempValue = Double.NEGATIVE_INFINITY;
        }
        if (tempValue != Double.NEGATIVE_INFINITY) {
          updateColorRange(nodes[i], colOrig, colLog);
          accumulateStats(nodes[i].colorValue, simpleGroupStats);
          if (nodes[i].parentGroup != null) {
            propagateColorRange(nodes[i].parentGroup, nodes[i],
                                tempValue, true, "_COLOR_RANGE_", "_COLOR_RANGE_LOG_");
          }
        }
    }
  }

  public void setNewColorData(FastHashtable newDataHash) throws RuntimeException {
    if (upToDate == false) {
      throw new RuntimeException("Treemap not updated after insert");
    }
    // Does nothing until generateTreemap has built a tree.
    if (rootGroup == null) {
      //not a fully initalized model
      return;
    }

    int colorValIndex = -1;

    try {
      String colorTag = (String) newDataHash.get(Statics.CURRENT_COLOR);
      colorValIndex = getDataType(colorTag, null).storeIndex;
    } catch (Exception e) {
      System.err.println("WARNING: invalid color value: " + newDataHash.get(
          Statics.CURRENT_COLOR));
    }

    String groupDataName = readAggregation(newDataHash);

    //reset the group ranges
    groupColOrig[0] = groupColOrig[1] = Double.POSITIVE_INFINITY;
    groupColLog[0] = groupColLog[1] = Double.POSITIVE_INFINITY;
    //reset the data only ranges
    colOrig[0] = colOrig[1] = Double.POSITIVE_INFINITY;
    colLog[0] = colLog[1] = Double.POSITIVE_INFINITY;

    double tempValue;
    resetGroupColors(groupDataName);
    double[] simpleGroupStats = new double[] {
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, 0, Double.NEGATIVE_INFINITY};

    for (int i = 0; i < nodeCount; i++) {
      if (colorValIndex != -1) {
        nodes[i].colorValue = tempValue = nodes[i].getValue(colorValIndex);
      } else {
        nodes[i].colorValue = tempValue = Double.NEGATIVE_INFINITY;
      }
      if (tempValue != Double.NEGATIVE_INFINITY) {
        updateColorRange(nodes[i], colOrig, colLog);
        accumulateStats(nodes[i].colorValue, simpleGroupStats);
        if (nodes[i].parentGroup != null) {
          propagateColorRange(nodes[i].parentGroup, nodes[i],
                              tempValue, true, "_COLOR_RANGE_", "_COLOR_RANGE_LOG_");
        }
      }
    }
    //compute simplified standard deviation at the root branch and below
    if (simpleGroupStats[0] != Double.NEGATIVE_INFINITY) {
      simpleGroupStats[0] = Math.sqrt(simpleGroupStats[0]);
    }
    double allowPad = ((Double)newDataHash.get(Statics.COLOR_STDEV_LIMIT)).doubleValue();
    computeStdevRange(simpleGroupStats[1], allowPad,simpleGroupStats[0]);

    clearLevelStats();
    if (rootGroup.children.length > 0&& rootGroup.children[0].isGroup()) {
      collectLevelStats(rootGroup.children, 1);
    }

  }

  private void removeAutoGroups(GroupNode g) {
    if (g.children.length == 0 || (g.children[0].isGroup() == false)) {
      return;
    }
    int splitIndex = -1;
    //check if we have any autogroups, and if we do, REMOVE them
    for (int i = 0; i < g.children.length; i++) {
      if (g.children[i].isAutoGroup()) {
        splitIndex = i;
        break;
      }
      //traverse group children depth first
      removeAutoGroups((GroupNode)g.children[i]);
    }
    if (splitIndex == -1) {
      //no autogroups found
      return;
    }
    // Removes the first auto group at this level, which is the only one createAutoGroups makes per
    // level. The children that followed it lose their tree link and are cleaned recursively.
    // Children before it were already cleaned in the loop above.
    Node[] temp = new Node[g.children.length - 1];
    System.arraycopy(g.children, 0, temp, 0, splitIndex);
    System.arraycopy(g.children, splitIndex + 1, temp, splitIndex,
                     g.children.length - (splitIndex + 1));
    g.children = temp;
    for (int i = splitIndex; i < g.children.length; i++) {
      ((GroupNode)g.children[i]).tree = null;
      removeAutoGroups((GroupNode)g.children[i]);
    }
  }

  private void createAutoGroups(FieldApplet fa, int depth, GroupNode g, int impliedOffset, int groupCount,
                                int offset, int cnt, int runMode) {
    AutoGroupNode ngmn = null; //split
    double totSize = 0;
    double[] statsHi = null;
    double[] statsLo = null;
    int groupContentCount = 0;

    if (g.children.length == 0 || g.children[0] instanceof GroupNode == false) {
      return;
    }

    for (int i = 0; i < g.children.length; i++) {
      if (ngmn == null) {
        createAutoGroups(fa, depth, (GroupNode)g.children[i], impliedOffset, groupCount, offset, 1,
                         ((GroupNode)g.children[i]).sortMode);
        //find the first child at which the share of our total area is below the limit
        //and we have at least 'groupCount' children remaining
        if (g.title != null && i > impliedOffset && (depth * g.children[i].size / g.size) < offset &&
                 (g.children.length - i) >= groupCount) {
          ngmn = makeAutoGroup( (GroupNode)g.children[i]);
          statsHi = (double[])g.children[i].getData("_COLOR_RANGE_");
          ngmn.putData("_COLOR_RANGE_", statsHi.clone());
          statsLo = (double[])g.children[i].getData("_COLOR_RANGE_LOG_");
          ngmn.putData("_COLOR_RANGE_LOG_", statsLo.clone());
          ngmn.children = new Node[g.children.length - i];
          System.arraycopy(g.children, i, ngmn.children, 0, ngmn.children.length);
          ngmn.size = g.size - totSize;
          ngmn.leafCount = g.leafCount - groupContentCount;
          if (cnt == 1) {
            ngmn.data.put("TITLE", g.title);
          } else {
            // Nested auto groups are titled "T 2", "T 3" and so on, where "T" is the title of the
            // group being split.
            ngmn.data.put("TITLE", g.title + " " + cnt);
          }
          cnt++;
          if (debug) {
            System.out.println("make autogroup (" + ngmn.size + ")after " + i + ":" +
                               g.children[i].getData("TITLE"));
            System.out.println("given ((" + g.children.length + "-" + i + ") >= " + groupCount +
                               ") && (((" + depth +
                               "*" + g.children[i].size + "/" + g.size + ") = " + Math.floor(depth * g.children[i].size / g.size) + ") < " + offset + ")");
          }

          // The auto group is inserted before the first child it holds, and the grouped children
          // stay in the parent's array too. Later iterations see them in the else branch and link
          // them through their tree field, so the grouping is an overlay.
          Node[] ntemp = new Node[g.children.length + 1];
          System.arraycopy(g.children, 0, ntemp, 0, i);
          System.arraycopy(g.children, i, ntemp, i + 1, g.children.length - i);
          ntemp[i] = ngmn;
          ngmn.parentGroup = g;
          g.children = ntemp;
          setFont(ngmn, fa);
          if (ngmn.children.length > groupCount && runMode > 0) {
            createAutoGroups(fa, depth, ngmn, impliedOffset, groupCount, offset, cnt, runMode - 1);
          }
        }
        totSize += g.children[i].size;
        groupContentCount += ( (GroupNode) g.children[i]).leafCount;
      } else {
        //otherwise, put the autogroup ref into the child for old group and generate new colors
        ( (GroupNode) g.children[i]).tree = ngmn;
        mergeRange(statsHi,
                   (double[]) ( (GroupNode) g.children[i]).getData("_COLOR_RANGE_"));
        mergeRange(statsLo,
                   (double[]) ( (GroupNode) g.children[i]).getData("_COLOR_RANGE_LOG_"));
      }
    }
  }

  private void mergeRange(double[] oldData, double[] newData) {
      // Ranges here also use -inf as unset. A value on one end fills an empty opposite end, so a
      // single value gives a range of width 0.
      if (newData[1] != Double.NEGATIVE_INFINITY &&
          (newData[1] > oldData[1] ||
           oldData[1] == Double.NEGATIVE_INFINITY)) {
        oldData[1] = newData[1];
        if (oldData[0] == Double.NEGATIVE_INFINITY) {
          oldData[0] = oldData[1];
        }
      }
      if (newData[0] != Double.NEGATIVE_INFINITY &&
          (newData[0] < oldData[0] ||
           oldData[0] == Double.NEGATIVE_INFINITY)) {
        oldData[0] = newData[0];
        if (oldData[1] == Double.NEGATIVE_INFINITY) {
          oldData[1] = oldData[0];
        }
      }
  }

  public FilterData[][] getFilterSet(Object[] temp, FieldApplet fa) {
    FilterData[][] tfilterData = null;
    if (temp == null) { //no filters at all
      return null;
    } else {
      //one or more list filters
      tfilterData = new FilterData[temp.length][];
      for (int i = 0; i < temp.length; i++) {
        LinkedNode queue = ((ObjectList) temp[i]).getHead();
        tfilterData[i] = (queue == null) ? null :
            new FilterData[((ObjectList) temp[i]).getSize()];
        int j = 0;


        while (queue != null) {

          tfilterData[i][j] = new FilterData();
          tfilterData[i][j].message = (FilterMessage) queue.value;

          ( (FilterInterface) tfilterData[i][j].message.filterObject).setEnumerationValues(fa);
          String[] filterNames = ( (FilterInterface) tfilterData[i][j].message.filterObject).
              getCompareValues();

          if (filterNames == null) {
            tfilterData[i][j].indices = null;
          } else {
            //translate data names to data index values
            tfilterData[i][j].indices = new int[filterNames.length];
            for (int k = 0; k < filterNames.length; k++) {
              DataType tdt = getDataType(filterNames[k], null);
              tfilterData[i][j].indices[k] = (tdt == null) ? -1 : tdt.storeIndex;
            }
          }
          queue = queue.next;
          j++;
        }
      }
    }
    return tfilterData;
  }

  private void resetGroupColors(String groupDataName) {
    rootGroup.colorValue = rootGroup.minValue = 0;
    //reinstantiate the value range markers for the global branches
    double[] values = (double[]) rootGroup.getData("_COLOR_RANGE_");
    values[0] = values[1] = Double.NEGATIVE_INFINITY;
    values = (double[]) rootGroup.getData("_COLOR_RANGE_LOG_");
    values[0] = values[1] = Double.NEGATIVE_INFINITY;
    values = (double[]) rootGroup.getData("_GP_COLOR_RANGE_");
    values[0] = values[1] = Double.NEGATIVE_INFINITY;
    values = (double[]) rootGroup.getData("_GP_COLOR_RANGE_LOG_");
    values[0] = values[1] = Double.NEGATIVE_INFINITY;

    if (rootGroup.children.length > 0 && rootGroup.children[0].isGroup()) {
      resetGroupValues(rootGroup.children, groupDataName);
    }
  }

  private void resetGroupValues(Node[] temp, String groupDataName) {
    for (int i = 0; i < temp.length; i++) {
      if (groupDataName == null) {
        temp[i].colorValue = ( (GroupNode) temp[i]).minValue = 0;
      } else {
        temp[i].colorValue = ( (GroupNode) temp[i]).minValue = ( (GroupNode) temp[i]).
          getValue(groupDataName);
        // In MODE_NONE the group's own value sets its color and feeds the separate _GP_ ranges.
        // Parents are reset before their children are visited, so values propagated upward are not
        // wiped.
        updateColorRange(temp[i], groupColOrig, groupColLog);
        propagateColorRange(temp[i].parentGroup, temp[i],
                            ( (GroupNode) temp[i]).minValue, false, "_GP_COLOR_RANGE_", "_GP_COLOR_RANGE_LOG_");
      }
      //reinstantiate the value range markers for the group tree
      double[] values = (double[]) ( (GroupNode) temp[i]).getData("_COLOR_RANGE_");
      values[0] = values[1] = Double.NEGATIVE_INFINITY;
      values = (double[]) ( (GroupNode) temp[i]).getData("_COLOR_RANGE_LOG_");
      values[0] = values[1] = Double.NEGATIVE_INFINITY;
      values = (double[]) ( (GroupNode) temp[i]).getData("_GP_COLOR_RANGE_");
      values[0] = values[1] = Double.NEGATIVE_INFINITY;
      values = (double[]) ( (GroupNode) temp[i]).getData("_GP_COLOR_RANGE_LOG_");
      values[0] = values[1] = Double.NEGATIVE_INFINITY;
      if ( ( (GroupNode) temp[i]).children.length > 0 &&
          ( (GroupNode) temp[i]).children[0].isGroup()) {
        resetGroupValues( ( (GroupNode) temp[i]).children, groupDataName);
      }
    }
  }

  private void runDynamicFunctions(GroupNode groupRoot, FieldApplet fa, String[] names) {
    FastVector tempVector = (FastVector) fa.settings.get(Statics.DYNAMIC_FUNCTIONS);
    int k;
    if (tempVector != null) {
      //run every function that depends on the given data names, or all if none given
      for (int i = 0; i < tempVector.size(); i++) {
        boolean flag = false;
        DynamicDataFunction df = (DynamicDataFunction)tempVector.elementAt(i);
        // Without names every function runs. Otherwise only functions whose source data names
        // include one of the given names run.
        if (names == null) {
          flag = true;
        } else {
          String[] tempS = df.getSourceDataNames();
          if (tempS != null) {
            for (k = 0; k < tempS.length && flag == false; k++) {
              for (int l = 0; l < names.length; l++) {
                if (tempS[k].equals(names[l])) {
                  flag = true;
                  break;
                }
              }
            }
          }
        }

        if (flag) {
          runFunctionThread(df, groupRoot, fa);
        }
      }
    }
  }

  private void runFunctionThread(DynamicDataFunction df, GroupNode groupRoot, FieldApplet fa) {
    //prepare function
    df.prepare(fa);

    //start the thread
    Thread runner = new Thread(df);
    runner.setDaemon(true);
    if (Statics.INSTRUMENT_LEVEL3) {
      System.out.println("Started Task" + runner.getName());
    }
    // start followed by join makes the caller wait for each function before the next one starts.
    // As a daemon thread it cannot keep the JVM alive.
    runner.start();
    if (Statics.INSTRUMENT_LEVEL3) {
      System.out.println("Completed Task" + runner.getName());
    }
    if (runner.isAlive()) {
      if (Statics.INSTRUMENT_LEVEL3) {
        System.out.println("Alive" + runner.getName());
      }
      try {
        runner.join();
      } catch (Exception ex) {
        System.out.println("Exception occurred....");
      }

      if (runner.isAlive()) {
        if (Statics.INSTRUMENT_LEVEL3) {
          System.out.println("Still Alive");
        }
      } else {
        if (Statics.INSTRUMENT_LEVEL3) {
          System.out.println("Complete Dead now" + runner.getName());
        }
      }
    } else {
      if (Statics.INSTRUMENT_LEVEL3) {
        System.out.println("Dead");
      }
    }
  }

  private GroupNode findGroupIn(GroupNode target, Node[] set) {
    for (int i = 0; i < set.length; i++) {
      if (set[i] instanceof GroupNode && set[i].equals(target)) {
        return (GroupNode) set[i];
      }
    }
    return null;
  }

  /**
   * Sets the standard deviation color range around the average, padded by the
   * given factor, or to the log color range when no deviation is known.
   */
  private void computeStdevRange(double avgLog, double allowPad, double stdevLog) {
    //widen a range that holds a single value
    if (colOrig[0] == colOrig[1]) {
      // A single-valued range is widened by 1 on both sides so it has a width.
      colOrig[0]--;
      colOrig[1]++;
      colLog[0]--;
      colLog[1]++;
    }

    if (stdevLog != Double.NEGATIVE_INFINITY) {
      // Example: log average 2, pad 1.5 and deviation 0.4 give 1.4..2.6.
      allowPad *= stdevLog;
      this.stdevLog[0] = avgLog - allowPad;
      this.stdevLog[1] = avgLog + allowPad;
    } else {
      //just set it to the overall spread
      this.stdevLog[0] = colLog[0];
      this.stdevLog[1] = colLog[1];
    }
    if (debug) {
      System.out.println("avg_col:"+avgLog+", hi/lo color:"+colLog[1]+"/"+colLog[0]+
                         ", 1/limit stdev:"+stdevLog+"/"+allowPad+", hi/lo stdev:"+
                         this.stdevLog[1]+"/"+this.stdevLog[0]);
    }
  }

  private void applySizeTransform(Node[] temp, double nosize, double sizeExp, double offset, double scale, double zeroSize) {
    for (int i = 0; i < temp.length; i++) {
      boolean sizeGiven = true;
      if (temp[i] instanceof GroupNode) {
        //clear group assignments so that the stats are re-collected in post-order
        ((GroupNode)temp[i]).leafCount = 0;
        // Post-order walk. Each group is cleared, then rebuilt from its children, then added into
        // its parent, so sizes, scales and leaf counts are all recounted. Every node reached must
        // already have its parentGroup set.
        temp[i].size = ((GroupNode)temp[i]).scale = 0;
        applySizeTransform(( (GroupNode) temp[i]).children, nosize, sizeExp, offset, scale, zeroSize);
        temp[i].parentGroup.leafCount += ( (GroupNode) temp[i]).leafCount;
        //add the scale and size to the parent
        temp[i].parentGroup.scale += ((GroupNode)temp[i]).scale;
        temp[i].parentGroup.size += temp[i].size;
      } else {
        //assign all node leaf counts, and update size average based on each value or pad
        if (temp[i].size == Double.NEGATIVE_INFINITY) {
          temp[i].size = nosize;
          //this node is not part of the regular scale
          sizeGiven = false;
        }
        // Per leaf: a missing size gets the fill value, zero gets zeroSize, a positive size is
        // scaled, then the offset is added and the exponent applied. Example: size 4, scale 1,
        // offset 0, exponent 0.5 gives 2. Filled-in leaves add to the group size but not to its
        // scale.
        if (temp[i].size == 0) {
          temp[i].size = zeroSize;
        } else if (temp[i].size > 0 && scale != 1) {
          temp[i].size *= scale;
        }
        temp[i].size += offset;
        //apply the size exponent
        if (sizeExp != 1) {
          temp[i].size = Math.pow(temp[i].size, sizeExp);
        }
        if (sizeGiven) {
          temp[i].parentGroup.scale += temp[i].size;
        }
        temp[i].parentGroup.size += temp[i].size;
        temp[i].parentGroup.leafCount ++;
      }
    }
  }

  public static double toLog(double d) {
    if (d == Double.NEGATIVE_INFINITY) {
      return d;
    }
    if (d > 1) {
      return Math.log(d) + 1;
    } else if (d >= -1) {
      // Values within -1..1 are kept, and larger magnitudes become ln|d| + 1 with their sign, so
      // the curve is continuous at ±1. Example: e gives 2 and -e gives -2. -inf is passed through
      // as "no value".
      return d;
    } else {
      return - (Math.log( -d) + 1);
    }
  }

  private String nodesToString(int nDepth, Node[] nodes) {
    if (nodes == null) {
      return "<null>";
    }

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < nodes.length; i++) {
      for (int j = 0; j < nDepth; j++) {
        sb.append("\t");
      }
      sb.append(nodes[i].toString());
      sb.append("\n");
      if (nodes[i] instanceof GroupNode) {
        sb.append(nodesToString(nDepth + 1, ( (GroupNode) nodes[i]).children));
      }
    }
    return sb.toString();
  }

  private AutoGroupNode makeAutoGroup(GroupNode g) {
    FastHashtable props = new FastHashtable(3);
    AutoGroupNode gm = new AutoGroupNode(this, props, g.userObject, null, null,
                                    g.selectedColor, g.margin, g.depth2,
                                    g.fillColor, g.borderColor, g.groupType, -1, g.title, g.sortMode,
                                    g.labelColor, g.highlightColor);
    return gm;
  }

  public static void setFont(GroupNode gmn, FieldApplet fa) {
    String[] out;
    String tempText = Statics.fillData("{TITLE}", fa, gmn,
                                       "--");
    if (gmn.userObject instanceof Font) {
      //simply alter the type traits on the object!
      Font tempFont = (Font)gmn.userObject;
      out = Statics.pullFont("", tempText);
      int type = 0;
      // Style words are read from the font spec pulled from the title template.
      if (out[0].indexOf("bold") > 0) {
        type = type | Font.BOLD;
      }
      if (out[0].indexOf("italic") > 0) {
        type = type | Font.ITALIC;
      }
      gmn.userObject = new Font(tempFont.getName(), type, tempFont.getSize());
    } else {
      //old way of pulling the font, where no object was supplied
      out = Statics.pullFont( (String) gmn.userObject, tempText);
      // An unknown font name falls back to the "default" font setting.
      gmn.userObject = (Font) fa.settings.get(out[0]);
      if (gmn.userObject == null) {
        //invalid font was specified
        System.err.println("WARNING: unknown group font: " +
                           out[0].substring(0, out[0].indexOf('.')));
        out = Statics.pullFont("default", tempText);
        gmn.userObject = (Font) fa.settings.get(out[0]);
      }
    }
    gmn.setName(out[1]);
    FontMetrics fm = fa.getFontMetrics( (Font) gmn.userObject);

    //determine the dimensions of the block in terms of the font metrics
    gmn.rangeParams = new TextLayout();
    gmn.rangeParams.title = out[1];
    gmn.rangeParams.font = (Font) gmn.userObject;
    gmn.rangeParams.metrics = fm;
    gmn.rangeParams.rowCount = fm.getHeight(); //space required for a new line
    gmn.rangeParams.lineHeight = fm.getAscent(); //offset for baseline
    gmn.rangeParams.colCount = gmn.rangeParams.metrics.stringWidth("...");
    // Only top-level groups get a tab, one pixel taller than a text line.
    if (gmn.depth2 == 0) {
      gmn.tabHeight = gmn.rangeParams.rowCount + 1;
    }
  }

  private int addLeaves(int sizeIndex, int colorIndex, GroupNode root, boolean absolute,
                           boolean transform, boolean inverse, DataType dt,
                           Object[] temp, FieldApplet fa, double[] simpleGroupStats){
    if (debug) {
      System.out.println("add leaves for "+root);
    }

    FilterData[][] tfilterData = getFilterSet(temp, fa);
    double tempValue;
    int leafCount = 0;

    //traverse the list and add every node that passes the filters to the group tree
    for (int i = 0; i < nodeCount; i++) {
      nodes[i].parentGroup = null;
      if (colorIndex != -1) {
        nodes[i].colorValue = tempValue = nodes[i].getValue(colorIndex);
      } else {
        nodes[i].colorValue = tempValue = Double.NEGATIVE_INFINITY;
      }
      if (tempValue != Double.NEGATIVE_INFINITY) {
        updateColorRange(nodes[i], colOrig, colLog);
        accumulateStats(nodes[i].colorValue, simpleGroupStats);
      }

      if (addLeafToGroup(nodes[i], root, absolute, transform, inverse, sizeIndex,
                         tempValue, fa.settings, tfilterData, dt)) {
        // Only placed leaves that have a size are counted. This count is the divisor for the mean
        // fill size.
        if (nodes[i].size != Double.NEGATIVE_INFINITY) {
          leafCount++;
        }
      }
    }
    groupCount = 0;
    //empty groups are detached while the children arrays are built
    if (buildChildren(root, fa) == false) {
      //our group has no children or leaves - so leave it empty
      root.children = new Node[0];
      root.tabHeight = 0;
      root.rangeParams = null;
    }

    return leafCount;
  }

  private void accumulateStats(double avg, double[] stats) {
    //stats: [0] variance, [1] average, [2] count, [3] first value
    stats[2] ++;
    if (stats[2] == 1) {
      stats[1] = avg;
      stats[3] = avg;
    } else if (stats[2] == 2) {
      stats[1] = (avg+stats[3]) / 2;
      double temp = avg - stats[1];
      stats[0] = stats[2] * temp * temp;
    } else {
      // Running mean and sample variance. Example: values 2 and 4 give mean 3 and variance 2*1*1 =
      // 2. Adding 6 gives mean 4 and variance (1*2 + 3*4/2)/2 = 4. With only one value the
      // variance stays -inf, so callers skip the square root and fall back to the full log range.
      stats[1] = ((stats[2] - 1) * stats[1]
                                + avg) / stats[2];

      //next_variance = [(n - 2) * variance + n * (new_value - next_mean)^2 / (n - 1)] / (n - 1);
      double temp = avg - stats[1];
      stats[0] = ((stats[2] - 2) * stats[0]  +
                              stats[2] * temp * temp / (stats[2] - 1)) /
                              (stats[2] - 1);
    }
  }

  private boolean buildChildren(GroupNode root, FieldApplet fa) {
    LinkedNode n = root.linkedList.getHead();
    if (n == null) {
      //there is no content of any kind, so this is a worthless group - detach it
      return false;
    }
    //we can now process our immediate children
    if (n.value instanceof GroupNode) {
      // Only the head is tested, so a group's list holds either subgroups or leaves, never both.
      while (n != null) {
        if ( buildChildren( (GroupNode) n.value, fa) == false) {
          root.linkedList.remove(n);
        } else {
          groupCount++;
        }
        n = n.next;
      }
    }
    if (root.linkedList.getHead() == null) {
      return false;
    }
    Node[] temp = new Node[root.linkedList.getSize()];
    root.linkedList.copyTo(temp);
    root.children = temp;
    // After conversion the group can no longer accept leaves. A new tree is built on the next
    // generateTreemap.
    root.linkedList = null;
    setFont(root, fa);
    return true;
  }

  /**
   * Inserts a node into the sorted node list by size, using a binary search.
   */
  private void insertSorted(Node node) {
    int low = 0;
    int high = sortedNodes.size() - 1;
    int mid = -1;
    while (low <= high) {
      // Keeps sortedNodes in increasing size. An equal size is inserted before the match found.
      // Example: sizes [1,3,5] with 4 inserted gives index 2 and [1,3,4,5]. -inf sizes go to the
      // front.
      mid = (low + high) >> 1;
      Node other = (Node) sortedNodes.elementAt(mid);
      if (node.size < other.size) {
        high = mid - 1;
      } else if (node.size > other.size) {
        low = mid + 1;
      } else {
        break;
      }
    }
    if (low > high) {
      mid = low;
    }
    sortedNodes.insertElementAt(node, mid);
  }

  /**
   * Places a leaf below the given group, creating the matching subgroups on the way.
   * Returns false if the leaf fails the filters or fits no group.
   */
  private boolean addLeafToGroup(Node n, GroupNode group, boolean absolute, boolean transform,
                                 boolean inverse, int sizeIndex, double colorValue,
                                 FastHashtable settings, FilterData[][] tfilterData, DataType dt) {
    if (debug) {
      System.out.println("add leaf to group '" + group.getData("TITLE") + "' (" + group.enumerations + "): " + n);
    }
    if (group.enumerations == null) {
      //lowest group level: the leaf belongs here
      n.parentGroup = group;
      if (!passesFilters(n, tfilterData, settings)) {
        n.parentGroup = null;
        return false;
      }
      group.linkedList.addLast(n);
      n.size = (sizeIndex == -1) ? Double.NEGATIVE_INFINITY : n.getValue(sizeIndex);
      if (n.size != Double.NEGATIVE_INFINITY) {
        if (absolute) {
          n.size = Math.abs(n.size);
        }
        if (inverse && n.size != 0) {
          //cross the zero-line if necessary to do inverse scaling
          if (dt.min <= 0 && dt.max > 0) {
            n.size = -n.size;
          } else {
            n.size = 1 / n.size;
          }
        }
        transformSize(n, transform);
        rootGroup.size += n.size;
      }
      if (sizeDataType == null) {
        // When size comes from a post-layout attribute, sortedNodes is filled in computeAttributes
        // instead.
        insertSorted(n);
      }
      return true;
    }
    // Every compare value name must be a known data type.
    int[] indices = dataTypeIndices(groupDefinition.getCompareValues(group));
    double[] values = new double[indices.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = n.getValue(indices[i]);
    }
    for (int i = 0; i < group.children.length; i++) {
      if (groupDefinition.isInGroup(values, (GroupNode) group.children[i])) {
        //look for a copy of this group made for an earlier leaf
        GroupNode target = null;
        for (LinkedNode link = group.linkedList.getHead(); link != null; link = link.next) {
          target = (GroupNode) link.value;
          if (target.equals(group.children[i])) {
            break;
          }
          target = null;
        }
        if (target == null) {
          target = new GroupNode((GroupNode) group.children[i]);
          target.enumerations = ((GroupNode) group.children[i]).enumerations;
          target.sortIndex = ((GroupNode) group.children[i]).sortIndex;
          target.parentGroup = group;
          // The copy borrows the template's children as the templates for the next level.
          // buildChildren later replaces them with the leaves and groups actually placed.
          target.children = ((GroupNode) group.children[i]).children;
          target.data.put("TITLE", group.children[i].data.get("TITLE"));
          target.data.put("DESC", group.children[i].data.get("DESC"));
          Enumeration keys = group.children[i].data.keys();
          while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            //copy all other properties except the color ranges
            if (!"TITLE".equals(key) && !"DESC".equals(key) && !"_COLOR_RANGE_".equals(key)
                && !"_COLOR_RANGE_LOG_".equals(key) && !"_GP_COLOR_RANGE_".equals(key)
                && !"_GP_COLOR_RANGE_LOG_".equals(key)) {
              // The color range keys are skipped so the template's range arrays are not put into
              // the copy.
              target.data.put(key, group.children[i].data.get(key));
            }
          }
          target.linkedList = new ObjectList();
          group.linkedList.addLast(target);
        }
        if (addLeafToGroup(n, target, absolute, transform, inverse, sizeIndex, colorValue,
                           settings, tfilterData, dt)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Adds a node's color to the given group and all groups above it.
   */
  private void propagateColorRange(GroupNode g, Node n, double value, boolean aggregate,
                                   String rangeKey, String logRangeKey) {
    for (; g != null; g = g.parentGroup) {
      addColorToGroup(g, n, value, aggregate, rangeKey, logRangeKey);
    }
  }

  private void addColorToGroup(GroupNode g, Node n, double value, boolean aggregate,
                               String rangeKey, String logRangeKey) {
    extendRange((double[]) g.getData(rangeKey), value);
    extendRange((double[]) g.getData(logRangeKey), n.colorValue);
    if (aggregate && n.colorValue != Double.NEGATIVE_INFINITY && colorAggregation != MODE_NONE) {
      //sum, or weight by the node's share of the group scale
      double weight = (colorAggregation == MODE_TWO) ? 1 : n.size / g.scale;
      g.colorValue += n.colorValue * weight;
      g.minValue += value * weight;
    }
  }

  /**
   * Collects the raw and logged color ranges of the groups for each level.
   */
  private void collectLevelStats(Node[] groups, int level) {
    double[] rawRange;
    double[] logRange;
    if (levelStats.size() <= level) {
      rawRange = new double[2];
      logRange = new double[2];
      logRange[0] = logRange[1] = Double.NEGATIVE_INFINITY;
      rawRange[0] = rawRange[1] = Double.NEGATIVE_INFINITY;
      levelStats.addElement(rawRange);
      levelColorStats.addElement(logRange);
    } else {
      rawRange = (double[]) levelStats.elementAt(level);
      logRange = (double[]) levelColorStats.elementAt(level);
    }
    for (int i = 0; i < groups.length; i++) {
      GroupNode g = (GroupNode) groups[i];
      if (g.children[0].isGroup()) {
        collectLevelStats(g.children, level + 1);
      }
      extendRange(rawRange, g.minValue);
      extendRange(logRange, g.colorValue);
    }
  }

  private void extendRange(double[] range, double value) {
    // -inf on either end of a group range means unset. The first value sets both ends.
    if (range[1] != Double.NEGATIVE_INFINITY && !(value > range[1])) {
      if (range[0] == Double.NEGATIVE_INFINITY || value < range[0]) {
        range[0] = value;
      }
    } else {
      range[1] = value;
      if (range[0] == Double.NEGATIVE_INFINITY) {
        range[0] = value;
      }
    }
  }

  private void transformSize(Node node, boolean linear) {
    if (!linear) {
      node.size = toLog(node.size);
    }
    if (node.size == 0) {
      hasZeroSize = true;
    }
    // Zero sizes never enter the range and only set hasZeroSize. Without the linear flag, sizes go
    // through toLog first.
    if (sizeRange[0] == Double.POSITIVE_INFINITY) {
      if (node.size != 0) {
        sizeRange[0] = sizeRange[1] = node.size;
      }
    } else if (node.size < sizeRange[0] && node.size != 0) {
      sizeRange[0] = node.size;
    } else if (node.size > sizeRange[1] && node.size != 0) {
      sizeRange[1] = node.size;
    }
  }

  private int[] dataTypeIndices(String[] names) {
    int[] temp = new int[names.length];
    for (int i = 0; i < temp.length; i++) {
      temp[i] = getDataType(names[i], null).storeIndex;
    }
    return temp;
  }

  private void updateColorRange(Node node, double[] origRange, double[] logRange) {
    if (origRange[0] == Double.POSITIVE_INFINITY) {
      origRange[0] = origRange[1] = node.colorValue;
    } else if (node.colorValue < origRange[0]) {
      origRange[0] = node.colorValue;
    } else if (node.colorValue > origRange[1]) {
      origRange[1] = node.colorValue;
    }

    //always apply a visual transformation to the color value
    node.colorValue = toLog(node.colorValue);
    if (logRange[0] == Double.POSITIVE_INFINITY) {
      logRange[0] = logRange[1] = node.colorValue;
    } else if (node.colorValue < logRange[0]) {
      logRange[0] = node.colorValue;
    } else if (node.colorValue > logRange[1]) {
      logRange[1] = node.colorValue;
    }
  }

  /**
   * Checks attribute filters
   */
  private boolean passesFilters(Node n, FilterData[][] tfilterData, FastHashtable filterTrace) {
    boolean ok;
    if (tfilterData != null) {
      if (tfilterData.length == 0) {
        return true;
      }
      // Every filter list must pass. Inside a list any one filter is enough, unless the first
      // message's multiSelectOp is "AND", in which case all of them must pass. A null list passes.
      // Example: lists A (or) and B (and) pass when (a1 or a2) and every filter in B passes.
      for (int j = 0; j < tfilterData.length; j++) {
        if (tfilterData[j] == null) {
          //if no conditions exist for a filter, immediately allow all
          continue;
        }
        ok = false;
        boolean andResult = false;
        int otherCount = 0;
        FilterMessage fm1 = tfilterData[j][0].message;
        if (fm1.multiSelectOp != null && fm1.multiSelectOp.equals("AND") == true) {
          if (Statics.INSTRUMENT_LEVEL2) {
            System.out.println("TreeMapData: FOUND list.multi.AND is TRUE");
          }
          andResult = true;
        }
        int k = 0;
        for (; k < tfilterData[j].length; k++) {
          if (((FilterInterface) tfilterData[j][k].message.filterObject).applyFilter(n,
              tfilterData[j][k].indices)) {
            if (andResult == false) {
              ok = true;
              break;
            } else {
              otherCount++;
            }
          }
        }
        if (andResult) {
          if (otherCount == k) {
            ok = true;
          }
          if (ok&&Statics.INSTRUMENT_LEVEL2) {
            System.out.println("Testing list.multi.AND counts: okCount = "+otherCount+
                               " and j = "+k+"; therefore, ok = "+ok);
          }
        }

        if (ok == false) {
          return false;
        }
      }
    } else {
      //no specific or non-specific list filters
      return true;
    }
    return true;
  }

  private static void setNodeFields(Node n, String name, String description,
                                    double[] values, String[] labels) {
    if (name != null) {
      n.setName(name);
    }
    if (description != null) {
      n.setDescription(description);
    }
    if (values != null) {
      // The node keeps the given array itself, so later writes to it are seen by the node.
      n.values = values;
    }
    if (labels != null) {
      n.menuActions = labels;
    }
  }

  /**
   * Sorts all group children from the root downward in order of size, then color
   */
  private static void sortGroupTree(GroupNode g, boolean sortDesc) {
    Node[] children = g.children;
    if (children == null || children.length == 0) {
      return;
    }
    sortNodes(children, sortDesc);
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof GroupNode) {
        sortGroupTree( (GroupNode) children[i], sortDesc);
      }
    }
    return;
  }

  public double[] getMinMaxRanges(String dataName) {
    double min = Double.MAX_VALUE;
    double max = - (Double.MAX_VALUE);
    double tempValue;
    for (int i = 0; i < nodeCount; i++) {
      tempValue = nodes[i].getValue(dataName);
      // -inf values are ignored. With no values at all, both ends are -inf.
      if ( (tempValue < min) && (tempValue != Double.NEGATIVE_INFINITY)) {
        min = tempValue;
      }
      if ( (tempValue > max) && (tempValue != Double.NEGATIVE_INFINITY)) {
        max = tempValue;
      }
    }

    /*
     min and max will be calculated to Double.MAX_VALUE and -(Double.MAX_VALUE)
     respectively if there are no nodes to gather data from
     */

    if (min == (Double.MAX_VALUE) && max == - (Double.MAX_VALUE)) {
      min = Double.NEGATIVE_INFINITY;
      max = Double.NEGATIVE_INFINITY;
    } else if (nodeCount <= 0) {
      min = Double.NEGATIVE_INFINITY;
      max = Double.NEGATIVE_INFINITY;
    }

    double[] minMax = {min, max};

    if (debug) {
      System.out.println("TreeMapData:  min/max for " + dataName + "= {" + minMax[0] +
                         "," + minMax[1] + "}");
    }

    return minMax;
  }

  /**
   * sorts a given vector by increasing values for dataName - uses comb sort.
   */
  public FastVector combSortFastVector(FastVector v1, String dataName) {

    FastVector v = v1.copy();
    int gap = v1.size();
    boolean swap;

    do {
      swap = false;
      if (gap > 1) {
        gap = (int) (gap / 1.3);
        // Gaps of 9 and 10 are raised to 11, which comb sort is known to handle better.
        if (gap == 10 || gap == 9) {
          gap = 11;
        }
      }

      for (int i = 0; (i + gap) != v1.size(); i++) {
        if ( ( (Node) v.elementAt(i)).getValue(dataName) > ( (Node) v.elementAt(i + gap)).
            getValue(dataName)) {
          Node swapTemp1 = (Node) v.elementAt(i);
          Node swapTemp2 = (Node) v.elementAt(i + gap);
          v.setElementAt(swapTemp1, (i + gap));
          v.setElementAt(swapTemp2, i);
          swap = true;
        }
      }
    } while (swap || gap > 1);

    return v;

  }

  /**
   * Sorts nodes by decreasing size, and leaves of equal size by color,
   * using a bidirectional bubble sort.
   */
  private static void sortNodes(Node[] nodes, boolean sortDesc) {
    int end = nodes.length;
    int start = -1;
    while (start < end) {
      boolean swapped = false;
      start++;
      end--;
      //forward pass
      for (int i = start; i < end; i++) {
        Node n1 = nodes[i];
        Node n2 = nodes[i + 1];
        // Orders by decreasing size. Leaves of equal size go by decreasing color, or by increasing
        // color when sortDesc is set. Groups of equal size keep their order. The sort stops on the
        // first pass with no swaps.
        if (n1.size < n2.size
            || n1.isGroup() == false && n1.size == n2.size
               && (n1.colorValue < n2.colorValue && sortDesc == false
                   || n1.colorValue > n2.colorValue && sortDesc == true)) {
          nodes[i + 1] = n1;
          nodes[i] = n2;
          swapped = true;
        }
      }
      if (!swapped) {
        return;
      }
      //backward pass
      int i = end;
      while (--i >= start) {
        Node n1 = nodes[i];
        Node n2 = nodes[i + 1];
        if (n1.size < n2.size
            || n1.isGroup() == false && n1.size == n2.size
               && (n1.colorValue < n2.colorValue && sortDesc == false
                   || n1.colorValue > n2.colorValue && sortDesc == true)) {
          nodes[i + 1] = n1;
          nodes[i] = n2;
          swapped = true;
        }
      }
      if (!swapped) {
        return;
      }
    }
  }

}
