/*
 * Wraps a two-column table of objects, read per row through the KEY and VAL indexes, in a message
 * whose code is the top bit 0x80000000.
 */
package postoffice;

public class BlackboardMessage extends HoneycombAppletMessage {

	public static final int MESSAGE_TYPE = 0x80000000;

	//array of data objects.

	public static final int KEY = 0;
	public static final int VAL = 1;

	public Object [][] data;

	public BlackboardMessage(Object[][] data) {
		setMessageCode(MESSAGE_TYPE);		
		this.data = data;
	}

}
