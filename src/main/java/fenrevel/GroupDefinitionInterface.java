/*
 * Declares the operations a group definition class provides, from init with an options string and
 * a Macro, through building a GroupNode tree and testing membership, to parsing menu item strings,
 * along with shared string keys and numeric limits.
 */
package fenrevel;

//////////////////////////////////////////////////////////////////////////////////////

public interface GroupDefinitionInterface {

	//////////
	// sizes

	public final static String CENTER = "center";

	public final static String AUTO_ENUM_LIST = "{AUTO_ENUM_LIST}";
	public final static String GROUP_SOURCE = "GROUP_SOURCE";

	/**
	 * Limits only: nothing in the interface enforces 0 to 20 for gutters or 0 to 6 for shadow
	 * depth.
	 */
	public final static int MIN_GUTTER = 0;
	public final static int MAX_GUTTER = 20;

	public final static int MIN_SHADOW_DEPTH = 0;
	public final static int MAX_SHADOW_DEPTH = 6;

	public final static int NONE = -1;

	//////////
	// methods

	public void init(String options, FieldApplet applet, Macro compilations) throws Exception;
	public GroupNode buildGroupTree(String definitionName, FieldApplet applet) throws Exception;
	public void addGroupCell(String groupDefinitionName, Node node);
	public String[] getCompareValues(GroupNode node);
	public boolean isInGroup(double compareValues[], GroupNode node);
	public Object[] parseMenuItems(String menuItems, FieldApplet applet) throws Exception;
	public String[] parseMenuActions(String menuItems);
}
