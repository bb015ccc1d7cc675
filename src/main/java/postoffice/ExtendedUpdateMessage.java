package postoffice;

import fenrevel.HCDataInterface;

/*
 * This version of the update message is like HCUpdateMessage but has its own
 * message code.
 */
public class ExtendedUpdateMessage extends HCUpdateMessage {


	public ExtendedUpdateMessage(HCDataInterface hcdi,int visible, int total) {
		super(hcdi,visible,total);		
		setMessageCode(NotifyMessage.MESSAGE_TYPE | EXTENDED_SUB_TYPE);
	}

	public static final int EXTENDED_SUB_TYPE = 0x0200;
		
}
