/*
 * Requests removal of tracked items, all of them when b_all is set. Only the operation "REMOVE"
 * sets a code, whose 0x80000000 and 0x10000000 bits both match masks in replay; any other
 * operation leaves code 0 and prints an error.
 */
package postoffice;

public class TrackingMessage extends HoneycombAppletMessage{

	public static final int REMOVE_OP_VAL = 0x90000000;
	public static final String REMOVE_OP = "REMOVE";
	
	public boolean b_all;
	
	public TrackingMessage(String operation, boolean b_all){
		this.b_all = b_all;
		if(REMOVE_OP.equals(operation)){
			this.setMessageCode(REMOVE_OP_VAL);
		}else{
			System.err.println("TrackingMessage:  Invalid operation");
		}
	}
}
