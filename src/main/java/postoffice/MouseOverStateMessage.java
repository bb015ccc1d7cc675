/*
 * Reports a mouse-over flag, on or off, under code 0x01000001, which is the base type ORed with
 * sub-type 1.
 */
package postoffice;

public class MouseOverStateMessage  extends HoneycombAppletMessage {

	public static final int MESSAGE_TYPE =	0x01000000;

	public static final int SUB_TYPE = 1;
	
	public boolean state = false;

	public MouseOverStateMessage(boolean state){
		setMessageCode(MESSAGE_TYPE | SUB_TYPE);
		this.state = state;
		}
}
