package fenrevel;

import java.awt.Color;
import java.awt.Image;
import java.text.SimpleDateFormat;

/**
 * Parses the tm.group.* group definitions into GroupDefinition objects
 * and builds GroupNode hierarchies from them.
 */
public class AdvancedGroupGenerator implements GroupDefinitionInterface {

  static final String GROUP_TYPE = "GROUP";
  
  int pendingCount;
  
  public void init(final String groupNames, final FieldApplet fa, Macro macro) 
      throws Exception{
    
    //split the group names on the '|'
    FastStringTokenizer category_tk 
        = new FastStringTokenizer(groupNames,"|");
     
    //table of the group definitions by name
    FastHashtable tmpTable 
        = new FastHashtable(21);
    
    //parse each group and put its definition into the table.
    String group_str = null;
    GroupDefinition group_def;
    while (category_tk.hasMoreTokens()) {
      try {
        group_str = category_tk.nextToken().trim();
        group_def = parseGroupDefinition(group_str, fa, true, tmpTable, macro, null);
        tmpTable.put(group_str, group_def);
      } catch (final Exception e) {
        throw new Exception("problem in group definition for '" + group_str + "': "
            + e.getMessage());
      }
    }
    //put the table in the settings.
    fa.settings.put(Statics.GROUP_DEFINITIONS, tmpTable);
  }
  
  public void addGroupCell(String name, Node g) {
    System.err.println("ERROR: AdvancedGroupGenerator doesn't support group " +
    		"cells with additional data");
  }
  
  
  //-------------------------------------------------------------------------//
  // Generators.                                                             //
  //-------------------------------------------------------------------------//
  
  /**
   * Parse the definition into a group type.
   */
  private GroupDefinition parseGroupDefinition(final String group_str,
      final FieldApplet fa, 
      final boolean top_level, 
      final FastHashtable defTable, 
      final Macro macro,
      final GroupDefinition parent_gd) 
	      throws Exception {
    
    String groupParam = fa.getParameter("tm.group."+group_str);
  
    //no parameter defines this group
    if (null == groupParam){
      
      throw new Exception("No group definition for '"+group_str+"'");
      
    } else {
		
      if(macro != null) {
        groupParam = macro.applyTo(groupParam);
      }
    
      //split the definition into pieces around the '|'
      final String[] tmpAr = Statics.parseStrings(groupParam, "|");

      // figure out how many nodes are needed.
      int nodes = tmpAr.length-1;
      
      // are we making a AUTO_ENUM type of node?

      if (nodes == 1 && tmpAr[1].indexOf("{AUTO_ENUM_LIST}") != -1) {
        nodes = -1;
      }
      
      //create a new group definition to hold the data
      final GroupDefinition cur_gr_def 
          = new GroupDefinition(group_str, nodes);
      
      
      //top level definitions start from the default settings
      if (top_level) cur_gr_def.setDefaults(fa.settings);
      

      //temp vars to hold the attr type and name
      String attr_name;
      DataTypeInterface data_type;
      int attr_type = -1;
      
      int colonIdx = tmpAr[0].indexOf(';');
      
      //parse the first definition entry on the ';'
      if (colonIdx>0) {
		
        //check to make sure that there is only one ';' in the 
        //group line definition
        if ( tmpAr[0].indexOf(';',colonIdx+1)>0) {
			
          throw new Exception(
              "parse error in '"+tmpAr[0]+"' - invalid formatting in group definition");
        }
		
        //Parse the options out of the value definition
        cur_gr_def.setOptions(tmpAr[0].substring(colonIdx+1), fa, this);

        //set the compare values
      
        cur_gr_def.setCompareVals(tmpAr[0].substring(0, colonIdx), fa);
        
		
        attr_name = tmpAr[0].substring(0,colonIdx);
        
      } else {
        
        //set the compare values
      
        cur_gr_def.setCompareVals(tmpAr[0], fa);
        
        attr_name = tmpAr[0];
      }
      
      
      
      if ( !attr_name.equalsIgnoreCase("NONE") && nodes != -1) 
      {
      
        // Get metadata about this attribute.

        data_type =  fa.getDataType(attr_name);
        if (data_type == null) {
          throw new Exception("Invalid group definition \""+group_str+"\": unknown attribute \""+attr_name+"\"");
        }
        
        attr_type = data_type.getType();
      }
      
      
      if( cur_gr_def.autoEnum ) {
        final int start = tmpAr[1].indexOf("{AUTO_ENUM_LIST}");
        cur_gr_def.autoEnumPrefix = tmpAr[1].substring(0,start);
        cur_gr_def.autoEnumSuffix = tmpAr[1].substring(start+16);
        
      } else {
      
        // Date attributes (type 1) need a date format

        if (attr_type == 1) {
          final String format = fa
              .getParameter("tm.group.dateformat." + attr_name);
          if (format == null || format.trim().length() <= 0) {
            throw new Exception(
                "Error in group definition for "
                    + group_str
                    + ": "
                    + "Must include a date format string for groups using DATE typed attributes. "
                    + "Param needed: <param name=\"tm.group.dateformat."
                    + attr_name + "\" value=\"{date_format_string}\">");
          }

          try {
            cur_gr_def.setDateFormat(new SimpleDateFormat(format));
          } catch (Exception e) {
            throw new Exception(
                "Error in group definition for "
                    + group_str
                    + ": "
                    + "Must include a valid date format string for groups using DATE typed attributes. "
                    + "The param \"tm.group.dateformat."
                    + attr_name
                    + "\" is not a valid date format string.");
          }
        }
      }
      
      
      
      //parse each sub-group entry of the definition
      GroupDefinition gr_def = null;
      String group_name = null;
      String token_str = null;
      for (int index = 1; index < tmpAr.length && nodes > 0; ++index) {
        try {
		  
          token_str = tmpAr[index];

          //the sub-group name is in front of the ';'
          colonIdx = token_str.indexOf(';');
		
          if(colonIdx>0)
          {
            group_name = token_str.substring(0,colonIdx);
          }
	
          //if the group name is there
          if (colonIdx != 0 && ! "NONE".equals(group_name) ) {
            gr_def = (GroupDefinition) defTable.get(group_name);
          
            //If the group_type isn't defined, then define it!
            if( gr_def == null ) {
        
              gr_def = parseGroupDefinition(group_name, fa, false, defTable, macro, cur_gr_def);
              
              defTable.put(group_name, gr_def);
            } 
          } 
          else {
             gr_def = null;
          }
          

          // ";;ELSE", ";;EQ;NODATA", etc...
          cur_gr_def.addDefinition(index-1,gr_def,
              token_str.substring(colonIdx+1), fa);
        } catch (final Exception e) {
          e.printStackTrace();
          throw new Exception("parse error in '"+token_str+"': "+e);
        }
      }//for each node in the definition
      
      return cur_gr_def;

    }

  }
  
  
  public static void buildAutoEnumGroup(GroupDefinition gr, FieldApplet fa) throws Exception {
     // Get metadata about this attribute.
    
    DataTypeInterface data_type =  fa.getDataType(gr.compareValues[0]);
    String tmpAr[] = data_type.getEnumerations();
    
    gr.reset(tmpAr.length+1);
    
    int i;
    for(i=0;i<tmpAr.length;i++) {
      gr.addDefinition(i, null, 
          gr.autoEnumPrefix + tmpAr[i] + gr.autoEnumSuffix + ";;EQ;" + tmpAr[i], fa);
    }
    gr.addDefinition(i, null, 
        gr.autoEnumPrefix + "other" + gr.autoEnumSuffix + ";;ELSE", fa);
  }
  
  
  /**
   * Responsible for the initial parsing of the groupDefinition
   * into a hierarchy of GroupNodes.
   */
  public GroupNode buildGroupTree(final String type, final FieldApplet fa) throws Exception {

    FastHashtable group_table = fa.settings;

    //--Get the group definitions table------------------
    FastHashtable tmpTable 
        = (FastHashtable) 
    group_table.get(Statics.GROUP_DEFINITIONS);
    
    GroupDefinition cur_gr_def = (GroupDefinition) tmpTable.get(type);
    
    if (cur_gr_def == null) {
      // not parsed yet, so parse it now
      cur_gr_def =  parseGroupDefinition(type, fa, true, tmpTable, null, null);
      tmpTable.put(type, cur_gr_def);
    }
    
    if( cur_gr_def.autoEnum ) {
      buildAutoEnumGroup(cur_gr_def, fa);
    }
    
    //-----------------------------------------

    // create a table to hold the leaves of the hierarchy at every
    // level.
    final FastHashtable levelTable = new FastHashtable(23);
    
    // create a table for the titles on the created menus
    final FastHashtable titleTable = new FastHashtable(3);
    
    //create a root group node to hold all of the groups
    GroupNode root;
    
    //without a definition, build a root with the default settings
    if (cur_gr_def == null) {
      System.err.println("WARNING: no group value");
      titleTable.put("TITLE", "No Grouping");
      root = new GroupNode(
          fa.treeMap,
          titleTable,
          (String)group_table.get(Statics.GROUP_LABEL),
          null,
          null,
          (Color)group_table.get(Statics.GROUP_HEADER_COLOR),
          (
        	  (Integer)group_table.get(Statics.GROUP_HEADER_HEIGHT)).intValue(),
          (
        	  (Integer)group_table.get(Statics.GROUP_FONT_SIZE)).intValue(),
          (Color)group_table.get(Statics.GROUP_TEXT_COLOR),
          (Color)group_table.get(Statics.GROUP_BORDER_COLOR),
          (
        	  (Integer)group_table.get(Statics.GROUP_BORDER_WIDTH)).intValue(),
          (
        	  (Integer)group_table.get(Statics.GROUP_PADDING)).intValue(),
        	  null,
        	  0,
          (Color)group_table.get(Statics.GROUP_HIGHLIGHT_COLOR),
          (Color)group_table.get(Statics.GROUP_SELECTION_COLOR)
      );    
      
      
    } else {
      		
      // put the title as the one and only set
      titleTable.put("TITLE", cur_gr_def.name);
    
      
      //create the root group node
      root = new GroupNode(
          fa.treeMap,
          titleTable,
          cur_gr_def.labelFormat,
          null,
          null,
          cur_gr_def.cellColor,
          cur_gr_def.gutter,
          cur_gr_def.alignment,
          cur_gr_def.labelColor,
          cur_gr_def.labelShadowColor,
          cur_gr_def.shadowDepth,
          cur_gr_def.depth,
          cur_gr_def.anchorName,
          cur_gr_def.anchorDepth,
          cur_gr_def.nodeBackground,
          cur_gr_def.nodeDividerColor
      );
    
      root.enumerations
      = cur_gr_def.buildGroupLevel(
            root,
            fa,
            levelTable);
    }
    
    return root;
  }

  public String[] getCompareValues(final GroupNode gn) { return gn.enumerations; }

  public boolean isInGroup(final double[] d, final GroupNode group_node) {
    return (d.length == 0 ? true : GroupDefinition.isInGroup(d, group_node));
  }

  
  public String[] parseMenuActions(String menus) {
    if (menus == null) return null;
    
    String[] s =  Statics.parseStrings(menus,"|");
    for(int i=0;i<s.length;i++) {
      s[i] = (s[i].length()==0 || s[i].equals("NULL") ? null : s[i]);
    }
    return s;
  }
  
  public Object[] parseMenuItems(final String mi_str, final FieldApplet fa) 
      throws Exception {
    //parse the passed string into a vector of strings
    String[] s = null; // menu_item
    Image image = null;
    Image largeImage = null;
    Color[] color = null;
    int index;
    
    try {
      final FastStringTokenizer mi_tk = 
          new FastStringTokenizer(mi_str.trim(),"|");
      s = new String[mi_tk.countTokens()];
      color = new Color[2];
 
      String mi = null, data;
      for (index = 0; index < s.length; ++index) {
        mi = mi_tk.nextToken();
        final int grv_index = mi.indexOf("`");

        if (grv_index < 0) {
          s[index] = mi.trim();
        } else {
          s[index] = mi.substring(0,grv_index).trim();
          data = mi.substring(grv_index+1);
          //data is an image or a color
          if (data.charAt(0) == 'i') {
            image = fa.loadImage(data.substring(1));
          } else if (data.charAt(0) == 'c') {
            //if the data is a color, then get the color info
            final FastStringTokenizer cl_tk = new FastStringTokenizer(data.substring(1),",");
          //get the color of the item
            color[0] = new Color(Integer.parseInt(cl_tk.nextToken().trim(),16));
            if (cl_tk.hasMoreTokens()) {
              color[1] = new Color(Integer.parseInt(cl_tk.nextToken().trim(),16));
            }
          } else if (data.charAt(0) == 'I') {
            // This is for a larger image.
            largeImage = fa.loadImage(data.substring(1));
          }
        }
      }
    } catch (final Exception e) {
      throw new Exception("bad menu_item definition in: "+mi_str);
    }
    
    final Object[] retAr = new Object[4];
    
    retAr[0] = s;
    retAr[1] = image;
    retAr[2] = color;
    retAr[3] = largeImage;
    
    return retAr;
  }
}
