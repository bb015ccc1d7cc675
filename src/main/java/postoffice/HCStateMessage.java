/*
 * A notification with sub-type 0x0008 telling receivers whether to enter or leave a state, given
 * as whatState 0 or 1.
 */
package postoffice;

public class HCStateMessage extends NotifyMessage {

	public int whatState;
	
	public HCStateMessage(int whatState) {
		super(null,SUB_TYPE,null);
		this.whatState = whatState;
		}

	public static final int SUB_TYPE = 0x0008;
	
	public static final int ENTER_TM_GEN_STATE = 0;
	public static final int EXIT_TM_GEN_STATE = 1;
	
}
