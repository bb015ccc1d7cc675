/*
 * Asks receivers to change which named field drives grouping, size, color or cell text, with extra
 * color options set through the public fields after construction. The constructor stores the four
 * names and sets the code to the base type ORed with one flag, and dumpMessage prints every field
 * and the code in hex.
 */
package postoffice;

public class ChangeCategoryMessage extends HoneycombAppletMessage {

	public static final int MESSAGE_TYPE = 0x40000000;
	
	/**
	 * Single-bit flags ORed into the low bits of the code; the constructor never picks
	 * CHANGE_GROUP_COLOR, so a sender has to set it with setMessageCode.
	 */
	public static final int CHANGE_GROUP = 1;
	public static final int CHANGE_SIZE = 1<<1;
	public static final int CHANGE_COLOR = 1<<2;
	public static final int CHANGE_CELLTEXT = 1<<3;
	public static final int CHANGE_GROUP_COLOR = 1<<4;

	//the app should check for nulls before using the vars
	public String groupName;
	public String sizeName;
	public String colorName;
	public String celltextName;
	public String color_pts;
	public boolean colorblind;
	public boolean m_enum;
	public boolean override = false;

	
	public ChangeCategoryMessage (String groupName, String sizeName, String colorName, String celltextName) {
		this.groupName = groupName;
		this.sizeName = sizeName;
		this.colorName = colorName;		
		this.celltextName = celltextName;
		this.messageCode = MESSAGE_TYPE;
		int sub_code;
		// Only one flag is chosen even when several names are given, in the order group, size,
		// color; if the first three are null the code says CHANGE_CELLTEXT even when celltextName
		// is also null. For example, (null, "s", "c", null) gives 0x40000002.
		if (this.groupName != null) {
			sub_code = CHANGE_GROUP;
		} else if (this.sizeName != null) {
		 sub_code = CHANGE_SIZE;
		} else if (this.colorName != null) {
			sub_code = CHANGE_COLOR;
		} else {
			sub_code = CHANGE_CELLTEXT;
		}		
		this.setMessageCode(MESSAGE_TYPE | sub_code);
	}
	

	/* (non-Javadoc)
	 * @see postoffice.HoneycombAppletMessage#dumpMessage()
	 */
	@Override
	public void dumpMessage() {
		System.out.println(">>>groupName: "+groupName);
		System.out.println(">>>sizeName: "+sizeName);
		System.out.println(">>>colorName: "+colorName);
		System.out.println(">>>celltextName: "+celltextName);
		System.out.println(">>>color_pts: "+color_pts);
		System.out.println(">>>colorblind: "+colorblind);
		System.out.println(">>>m_enum: "+m_enum);
		System.out.println(">>>override: "+override);
		int code = this.getMessageCode();
		System.out.println(">>>messageCode: "+Integer.toHexString(code));
	}

}
