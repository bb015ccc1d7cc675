/*
 * Turns textual group specifications, read from "tm.group." and "tm.hierarchy." applet parameters
 * or given inline, into DynamicGroupDefinition objects and builds the root GroupNode of the
 * grouping tree from them. init resolves each "|"-separated name and stores the name-to-definition
 * table in the applet settings. buildGroupTree then parses a "^"-separated hierarchy into the
 * ordered definitions list; the first entry shapes the root and builds the lower levels from the
 * rest. createDefinition parses one definition's pieces and recurses through resolveDefinition
 * when an entry names another group, and every result is cached in definitionsByName so later
 * references reuse it. GROUP_SOURCE definitions take their entries from the node templates that
 * addGroupCell appends while the loader runs.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Image;
import java.text.SimpleDateFormat;

public class DynamicHierarchyGroupGenerator implements GroupDefinitionInterface {
	static final String GROUP_TYPE = "GROUP";
	
	int                                   level;
	/**
	 * Ordered per-level definitions from the latest parseHierarchy run; index 0 is the top level.
	 * resolveDefinition swaps this field out for a fresh list while it parses a nested hierarchy.
	 */
	FastVector                            definitions = new FastVector(5, 5);
    /**
     * Cache of definitions, keyed by a plain group name or by a hierarchy token that carries its
     * options. The same table is placed in the applet settings by init.
     */
    FastHashtable                         definitionsByName = new FastHashtable(51);
	Macro macro;

	/**
	 * Each name is resolved with no options and no parent. Any failure is rethrown with the
	 * offending name, keeping only the original message.
	 */
	public void init(String parameter, FieldApplet applet, Macro macro)throws Exception {
		String name = null;
		FastStringTokenizer	tokenizer = new FastStringTokenizer(parameter, "|");
		this.macro = macro;

		try {
			while (tokenizer.hasMoreTokens()) {
				name = tokenizer.nextToken().trim();
				definitionsByName.put(name, resolveDefinition(name, null, applet, null));
			}
		} catch (Exception e) {
			throw new Exception("problem in group definition for '" + name + "': " + e.getMessage());
		}
		applet.settings.put(Statics.GROUP_DEFINITIONS, definitionsByName);
	}
	
	/**
	 * The parameter is either the suffix of a "tm.hierarchy." parameter or, when no such parameter
	 * exists, the hierarchy text itself.
	 */
	public GroupNode buildGroupTree(String parameter, FieldApplet applet)throws Exception {
		DynamicGroupDefinition topLevelDef;
		FastHashtable titleTable;
		GroupNode root;
		FastHashtable settings = applet.settings;
		FastHashtable nodeHash = new FastHashtable(23);

		String hierarchy = applet.getParameter("tm.hierarchy." + parameter);
		if (hierarchy != null) {
			parseHierarchy(applet.getParameter("tm.hierarchy." + parameter), applet);
		}
		else {
			parseHierarchy(parameter, applet);
		}
		
		titleTable = new FastHashtable(3);
		// With no levels parsed, a single "No Grouping" node styled from the global settings is
		// returned, and no enumerations are attached.
		if (definitions.size() == 0) {
			System.err.println("WARNING: no group value");
			titleTable.put("TITLE", "No Grouping");
			return root = new GroupNode(applet.treeMap, titleTable, (String)settings.get(Statics.LABEL_FONT_KEY), null, null, (Color)settings.get(Statics.FILL_COLOR_KEY),
										((Integer)settings.get(Statics.GAP_KEY)).intValue(), 
										((Integer)settings.get(Statics.LABEL_ALIGN_KEY)).intValue(), (Color)settings.get(Statics.LABEL_COLOR_KEY), (Color)settings.get(Statics.SHADOW_COLOR_KEY), 
										((Integer)settings.get(Statics.LABEL_DEPTH_KEY)).intValue(), ((Integer)settings.get(Statics.DECIMALS)).intValue(), null,
										0, (Color)settings.get(Statics.BORDER_COLOR_KEY), (Color)settings.get(Statics.DIVIDER_COLOR_KEY) );
			
		}

		topLevelDef = (DynamicGroupDefinition)definitions.elementAt(0);
		titleTable.put("TITLE", topLevelDef.groupName);
		root = new GroupNode(applet.treeMap, titleTable, topLevelDef.labelFont, 
									null, null, topLevelDef.fillColor, topLevelDef.gap, topLevelDef.labelAlign,
									topLevelDef.labelColor, topLevelDef.shadowColor, topLevelDef.labelDepth,
									topLevelDef.decimals, topLevelDef.annotation, topLevelDef.annotationSize, 
									topLevelDef.borderColor, topLevelDef.dividerColor );
		// Lower levels are built from definitions index 1 onward. The returned enumerations are
		// what getCompareValues later hands back for this root.
		root.enumerations = topLevelDef.buildGroupLevel(root, nodeHash, definitions, 1);
		return root;
	}

	/**
	 * The named definition must already be in definitionsByName. createDefinition registers a
	 * GROUP_SOURCE definition before loading for this reason. The template list is created on
	 * first use.
	 */
	public void addGroupCell(String groupName, Node node) {
		DynamicGroupDefinition def = (DynamicGroupDefinition)definitionsByName.get(groupName);
		if (def.nodeTemplates == null) {
			def.nodeTemplates = new FastVector(20, -1);
		}
		def.nodeTemplates.addElement(node);
	}

	public String[] getCompareValues(GroupNode group) {
		return group.enumerations;
	}

	public boolean isInGroup(double[] values, GroupNode group) {
		// An empty value array counts as a member of every group.
		return values.length == 0 ? true : DynamicGroupDefinition.isInGroup(values, group);
	}

	public String[] parseMenuActions(String actionSpec) {
		String[] actions;
		if (actionSpec == null) {
			return null;
		}
		else {
			// Each empty or "NULL" entry becomes null, which keeps the positions of the remaining
			// actions.
			actions = Statics.parseStrings(actionSpec, "|");
			for (int i = 0; i < actions.length; i++) {
				actions[i] = (actions[i].length() == 0 || actions[i].equals("NULL") ? null : actions[i]);
			}
		}
		return actions;
	}
	
	/**
		Parses the specification of the menu items.
		Returns a four element object array of:
		   String[] menu_items 
		   Image menu_icon (or null)
		   Color[] menu_colors
		   Image from an 'I' entry (or null)
	*/
	public Object[] parseMenuItems(String itemSpec, FieldApplet applet) throws Exception {
		String[] 		items = null;
		Image			menuIcon = null;
		Color[]			menuColor = null;
		Image			menuImage = null;
		FastStringTokenizer	tokenizer;
		String				token;
		Object[]			result = new Object[4];
		int idx;
		
		try {
			tokenizer = new FastStringTokenizer(itemSpec.trim(), "|");
			items = new String[tokenizer.countTokens()];
			// Always two color slots; the second stays null when the 'c' tag gives only one color.
			menuColor = new Color[2];
			for (int i = 0; i < items.length; i++) {
				token = tokenizer.nextToken();
				// Each item may be followed by a backtick and a one-letter tag: 'i' icon, 'c' hex
				// colors, 'I' image. A later tag of the same kind overwrites an earlier one. For
				// example "Red`cFF0000,00FF00" yields item "Red" with colors 0xFF0000 and
				// 0x00FF00.
				idx = token.indexOf("`");
				if (idx < 0) {
					items[i] = token.trim();
				}
				else {
					items[i] = token.substring(0, idx).trim();
					token = token.substring(idx + 1);
					// Empty text after the backtick throws here and is reported as a bad menu_item
					// definition.
					if (token.charAt(0) == 'i') {
						menuIcon = applet.loadImage(token.substring(1));
					}
					else if (token.charAt(0) == 'c') {
						FastStringTokenizer colors = new FastStringTokenizer(token.substring(1), ",");
						menuColor[0] = new Color(Integer.parseInt(colors.nextToken().trim(), 16));
						if (colors.hasMoreTokens()) {
							menuColor[1] = new Color(Integer.parseInt(colors.nextToken().trim(), 16));
						}
					}				
					else if (token.charAt(0) == 'I') {
						menuImage = applet.loadImage(token.substring(1));
					}
				}
			}
		}
		catch (Exception e) {
			// Every failure, including a null spec, is reported only with the whole spec text; the
			// cause is not kept.
			throw new Exception("bad menu_item definition in: " + itemSpec);
		}
		result[0] = items;
		result[1] = menuIcon;
		result[2] = menuColor;
		result[3] = menuImage;
		return result;
	}
	
    /**
     * Without a "tm.hierarchy." parameter the name is parsed as a plain group definition.
     * Otherwise its nested hierarchy is parsed into a chain of cloned levels, and the first level
     * is renamed to the requested name.
     */
    private DynamicGroupDefinition resolveDefinition(String name, String options, FieldApplet applet, DynamicGroupDefinition parent)throws Exception
    {
        DynamicGroupDefinition ourRoot;
        DynamicGroupDefinition root;

        String hierarchy = applet.getParameter("tm.hierarchy." + name);
        if (hierarchy == null) {
        	return createDefinition(name, options, applet, parent);
        }
        else {
        	FastVector outer = definitions;
        	// parseHierarchy clears or truncates the current definitions list, so it gets a fresh
        	// list here to leave the outer hierarchy's levels intact.
        	FastVector nested = definitions = new FastVector(5, 5);
        	try {
        		parseHierarchy(hierarchy, applet);
        	} finally {
        		definitions = outer;
        	}
        	
			// A nested hierarchy with no tokens resolves to null rather than to a definition.
			if (nested.size() == 0) {
				return null;
			}
			ourRoot = (DynamicGroupDefinition)nested.elementAt(0);
			// The chain links clones, not the cached instances, so relinking parent and children
			// does not rewire definitions held in definitionsByName.
			root = ourRoot = (DynamicGroupDefinition)ourRoot.clone();
			root.groupName = name;
			
			for (int i = 1; i < nested.size(); i++) {
				// Each level's parent and every children slot point to the clone of the next
				// nested level, forming a linear chain.
				ourRoot.parent = (DynamicGroupDefinition)((DynamicGroupDefinition)nested.elementAt(i)).clone();
				for (int j = 0; j < ourRoot.children.length; j++) {
					ourRoot.children[j] = ourRoot.parent;
				}
				ourRoot = ourRoot.parent;
			}
		}
		
         return root;
    }
        
    /**
     * Generates one entry per enumeration value of the first compare attribute, plus a final
     * "other" ELSE entry, so reset reserves n+1 slots. With enumerations {"A","B"}, text "T " and
     * an empty label, the entries are "T A;;EQ;A", "T B;;EQ;B" and "T other;;ELSE".
     */
    private void addEnumerationDefinitions(DynamicGroupDefinition def, FieldApplet applet) throws Exception {
		DataTypeInterface type = applet.getDataType(def.compareVals[0]);
		String[] enumerations = type.getEnumerations();
		int i;
		String prefix;
		
		if (enumerations == null) {
			throw new Exception(type.getName() + " is not an enumeration");
		}
		def.reset(enumerations.length + 1);
		for (i = 0; i < enumerations.length; i++) {
			prefix = def.text + enumerations[i] + def.label + ";;EQ;" + enumerations[i];
			def.addDefinition(i, def.parent, prefix, applet);
		}
		def.addDefinition(i, def.parent, def.text + "other" + def.label + ";;ELSE", applet);
    }
	
	private DynamicGroupDefinition createDefinition(
		String name, String options, FieldApplet applet, DynamicGroupDefinition parent)
		throws Exception {
		
		String parameter;
		DynamicGroupDefinition	def = null;
		String[]	pieces;
		int	pieceCount;
		int	managedPieceCount = 1;
		String	compareName = null;
		String	currentName = null;
		String	border = null;
		String	fill = null;
		String	title = null;
		DynamicGroupDefinition dgd;
		String caption;
		String caption1;
		Node node;
		String prefix;
		
		// Without a "tm.group." parameter, the name itself is used as the definition text.
		parameter = applet.getParameter("tm.group." + name);
		if (parameter == null) {
			parameter = name;
			if (parameter ==  null) {
				throw new Exception("No group definition for '" + name + "'");
			}
		}
		
		if (macro != null) {
			parameter = macro.applyTo(parameter);
		}
		
		pieces = Statics.parseStrings(parameter, "|");
		// Piece 0 is the compare attribute and the rest are entries, so "attr|a;x|b;y" gives 2
		// entries. A spec with only piece 0 fails at pieces[1] below and is reported as a parse
		// error.
		pieceCount = pieces.length - managedPieceCount;
				
		try {
			// auto-enumeration and GROUP_SOURCE groups have no fixed entry count
			if ((pieceCount == 1 && pieces[1].indexOf("{AUTO_ENUM_LIST}") != -1) || pieces[1].startsWith("GROUP_SOURCE")) {
				pieceCount = -1;
			}
		
			def = new DynamicGroupDefinition(name, pieceCount);
			def.setDefaults(applet.settings);
		
			// Piece 0 may hold "attribute;options" with at most one ';'. The options are applied
			// before the compare values are set.
			int idx = pieces[0].indexOf(';');
			String sort[] = null;
			if (idx > 0) {
				if (pieces[0].indexOf(';', idx + 1) > 0) throw new Exception("parse error in '" + pieces[0] + "' - invalid formatting in group definition");
				def.setOptions(pieces[0].substring(idx + 1), applet, this);
				def.setCompareVals(pieces[0].substring(0, idx), applet);
				compareName = pieces[0].substring(0, idx);
			}
			else {
				def.setCompareVals(pieces[0], applet);
				compareName = pieces[0];
			}
			int attributeDataType = -1;
			// The attribute's data type is looked up only for fixed-count definitions whose
			// attribute is not "NONE". An unknown attribute is rejected here.
			if (!(compareName.equalsIgnoreCase("NONE")) && (pieceCount != -1)) 
			{
				DataTypeInterface type = applet.getDataType(compareName);
				if (type == null) throw new Exception("Invalid group definition \"" + name + "\": unknown attribute \"" + compareName + "\"");
				attributeDataType = type.getType();
			}
			// Options passed by the caller, such as those from a hierarchy token, are applied
			// after the options in the definition text.
			if (options != null) def.setOptions(options, applet, this);
			// The form is "GROUP_SOURCE;border;fill;title;loaderArgs". The three middle fields are
			// node data keys used below to build entries, and everything after the fourth ';' is
			// passed to the loader.
			if (pieceCount == -1 && pieces[1].startsWith("GROUP_SOURCE")) {
				def.isLeaf = false;
				sort = Statics.parseStrings(pieces[1], ";");
				border = sort[1];
				fill = sort[2];
				title = sort[3];
				// Moves idx1 to the fourth ';', so ++idx1 at the loader call starts just after it.
				int idx1 = pieces[1].indexOf(';');
				idx1 = pieces[1].indexOf(';', ++idx1);
				idx1 = pieces[1].indexOf(';', ++idx1);
				idx1 = pieces[1].indexOf(';', ++idx1);

				// Registered before loading so that addGroupCell can find it while templates
				// arrive. Afterwards the entry count is the number of collected templates.
				definitionsByName.put(name, def);

				applet.loader.loadGroup(applet, applet.treeMap, false, name, 
									pieces[1].substring(++idx1));
				pieceCount = def.nodeTemplates.size();
				def.reset(pieceCount);
			}

			// A leaf definition must be the open-ended auto-enum form. Its entries are produced
			// later by addEnumerationDefinitions, using the text before and after the marker.
			if (def.isLeaf) {
				if (pieceCount != -1) {
					throw new Exception("no entries allowed after {AUTO_ENUM_LIST}");
				}
				
				int i = pieces[1].indexOf("{AUTO_ENUM_LIST}");
				def.text  = pieces[1].substring(0, i);
				// Skips the 16 characters of the marker. For example "Region: {AUTO_ENUM_LIST}
				// area" gives text "Region: " and label " area".
				def.label = pieces[1].substring(i + 16);
				if (def.text.indexOf(';') >= 0 || def.label.indexOf(';') >= 0) {
					throw new Exception("';' cannot be used in the prefix or suffix with AUTO_ENUM_LIST");
				}
			}
			else if (!pieces[1].startsWith("GROUP_SOURCE")) {
				// data type 1 is DATE
				if (attributeDataType == 1) {
					String dateFormatString = applet.getParameter("tm.group.dateformat."+compareName);
					if (dateFormatString == null || dateFormatString.trim().length() <= 0) {
						throw new Exception("Error in group definition for "+name+": "+
							"Must include a date format string for groups using DATE typed attributes. Param needed: "+
							"<param name=\"tm.group.dateformat."+compareName+"\" value=\"{date_format_string}\">");
					}
					try {
						def.setDateFormat(new SimpleDateFormat(dateFormatString));
					} catch (Exception e) {
						throw new Exception("Error in group definition for "+name+": "+
							"Must include a valid date format string for groups using DATE typed attributes."+
							" The param \"tm.group.dateformat."+compareName+"\" is not a valid date format string."
						);
					}
				}
			}

			// Template-based entries start at index 0 and text entries start at piece 1. In both
			// cases i - idx is the entry's slot index.
			idx = 1;
			int limit = pieces.length;
			if (def.nodeTemplates != null) {
				idx = 0;
				limit = def.nodeTemplates.size();
			}
			for (int i = idx; i < limit; i++) {
				if (def.isLeaf) {
					break;
				}
				if (def.nodeTemplates != null) {
					node = (Node)def.nodeTemplates.elementAt(i - idx);
					// The entry text is built as "border;;fill;title;", with missing values left
					// empty. For example border "x", no fill and title "T" gives "x;;;T;".
					prefix = "";
					caption = (String)node.getData(border);
					prefix += (caption == null ? ";;" : caption + ";;");
					caption1 = (String)node.getData(fill);
					prefix += (caption1 == null ? ";" : caption1 + ';');
					caption = (String)node.getData(title);
					prefix += (caption == null ? ";" : caption + ';');
					def.addDefinition(i - idx, null, prefix, applet);
				}
				else {
					// A text entry is "subgroup;rest". A leading ';' or the name "NONE" means no
					// subgroup, and a piece with no ';' is rejected.
					int idx1 = pieces[i].indexOf(';');
					if (idx1 > 0) {
						currentName = pieces[i].substring(0, idx1);
					}
					else if (idx1 < 0) {
						throw new Exception("illegal group definition: " + pieces[i]);
					}
					if (idx1 != 0 && !("NONE".equals(currentName))) {
						// Reuses a cached subgroup. Otherwise the subgroup is resolved with this
						// definition as its parent and then cached under its name.
						dgd = (DynamicGroupDefinition)definitionsByName.get(currentName);
						if (dgd == null) {
							dgd = resolveDefinition(currentName, null, applet, def);
							definitionsByName.put(currentName, dgd);
						}
					}
					else {
						dgd = null;
					}
					def.addDefinition(i - idx, dgd, pieces[i].substring(idx1 + 1), applet);
				}				
			}
		}
		catch (Exception e) {
			// Wraps the whole exception text, so nested group errors accumulate context from each
			// level.
			throw new Exception("parse error in group '" + name + "': '" + parameter + "': " + e);
		}					
        return def;
    }

	/**
	 * Each '^'-separated token is "name`part`part". A part starting with "atLevel=" chooses where
	 * the new levels attach, and the other part is options. The token is rewritten as
	 * name`options, so the same group with different options is cached separately.
	 */
	private void parseHierarchy(String hierarchy, FieldApplet applet) throws Exception {
        FastStringTokenizer	tokenizer = new FastStringTokenizer(hierarchy, "^");
		DynamicGroupDefinition dgd;
		String token;
		int done = 0;
		int idx1, idx = 0;
		boolean indirection;
		String conditional;
		String name;
		String conditional1;
		String conditional2;
		String options;
		
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			name = token;
			conditional = null;
			options = null;
			conditional2 = null;
			conditional1 = null;
			if ((idx1 = token.indexOf('`')) > 0) {
				name = token.substring(0, idx1++).trim();
				if ((idx = token.indexOf('`', idx1)) > 0) {
					conditional1 = token.substring(idx1, idx++).trim();
					conditional2 = token.substring(idx).trim();
				}
				else {
					conditional1 = token.substring(idx1).trim();
				}
			}
			if (conditional1 != null && conditional1.startsWith("atLevel=")) {
				conditional = conditional1.substring(8);
				options = conditional2;
				token = name + "`" + conditional2;
			}
			else if (conditional2 != null && conditional2.startsWith("atLevel=")) {
				conditional = conditional2.substring(8);
				options = conditional1;
				token = name + "`" + conditional1;
			}
			else if (conditional1 != null) {
				options = conditional1;
				token = name + "`" + conditional1;
			}

			// Only the first token trims the existing levels. No level or "TOP" clears them all.
			// "CURRENT" cuts at the level whose compareVals is the same array as the current
			// root's enumerations, and nothing is cut if none matches. A number n keeps the first
			// n-1 levels, so atLevel=3 keeps levels 0 and 1.
			if (done == 0) {
				if (conditional == null || conditional.equals("TOP")) {
					definitions.removeAllElements();
				}
				else if (conditional.equals("CURRENT")) {
					GroupNode group = applet.treeMapPanel.currentRoot;
					for (idx = 0; idx < definitions.size(); idx++) {
						if (group.enumerations == ((DynamicGroupDefinition)definitions.elementAt(idx)).compareVals) {
							break;
						}
					}
					while (definitions.size() > idx) {
						definitions.removeElementAt(idx);
					}
				}
				else {
					idx = Integer.parseInt(conditional) - 1;
					while (definitions.size() > idx) {
						definitions.removeElementAt(idx);
					}
				}
			}

			dgd = (DynamicGroupDefinition)definitionsByName.get(token);
			if (dgd == null) {
				// the GROUP_SOURCE check is evaluated but does not set indirection
				indirection = false;
				if (applet.getParameter("tm.group." + name) != null) {
					Statics.parseStrings(applet.getParameter("tm.group." + name), "|")[1].startsWith("GROUP_SOURCE");
				}
				else {
					Statics.parseStrings(name, "|")[1].startsWith("GROUP_SOURCE");
				}
				if (!indirection) {
					dgd = createDefinition(name, options, applet, null);
					definitionsByName.put(token, dgd);
				}
				else {
					dgd = (DynamicGroupDefinition)(((DynamicGroupDefinition)definitionsByName.get(name)).clone());
					dgd.setOptions(options, applet, this);
					definitionsByName.put(token, dgd);
				}
			}
			// Leaf definitions are rebuilt from the current enumerations every time they are
			// appended, including when they come from the cache.
			if (dgd.isLeaf) {
				addEnumerationDefinitions(dgd, applet);
			}
			definitions.addElement(dgd);
			done++;							
		}
	}
}
