/*
 * A notification with sub-type 0x100 carrying how many records are visible out of the total,
 * without a data interface.
 */
package postoffice;

public class DisplaySizeMessage extends NotifyMessage {

	public int visible; //number of visible/total records.
	public int total;

	public DisplaySizeMessage(int visible, int total) {
		super(null,SUB_TYPE,null);
		this.visible = visible;
		this.total = total;
	}

	
	public static final int SUB_TYPE = 0x100;
}
