/*
 * Wraps a menu action string in a message whose code is always MESSAGE_TYPE.
 */
package postoffice;

public class MenuActionMessage extends HoneycombAppletMessage {

	public static final int MESSAGE_TYPE = 0x02000000;
	
	public String action;
	
	public MenuActionMessage(String action){
		this.action = action;
		this.messageCode = MESSAGE_TYPE;
	}

}
