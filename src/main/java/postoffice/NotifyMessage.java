/*
 * Base for notifications: the code is 0x04000000 ORed with a sub-type, and an optional data
 * interface rides along; the SAEid argument is not used.
 */
package postoffice;

import fenrevel.HCDataInterface;

public class NotifyMessage extends HoneycombAppletMessage {
	
	public HCDataInterface hcdi;
	
	public NotifyMessage(String SAEid, int subType, HCDataInterface hcdi) {
		setMessageCode(MESSAGE_TYPE | subType);
		this.hcdi = hcdi;		
	}
	

	
	public static final int MESSAGE_TYPE = 0x04000000;
	public static final int SUB_TYPE_GROUP_PREVIEW = 0x0010;

	public static final int SUB_TYPE_DYNAMIC_DATA_UPDATED = 1;

	public static final int SUB_TYPE_ENUMS_UPDATED = 2;
	
	
}
