/*
 * A notification with sub-type 0x0400 carrying a data interface, visible and total record counts,
 * and a flag naming which state, initial or general, receivers should apply.
 */
package postoffice;

import fenrevel.HCDataInterface;

public class HCUpdateMessage extends NotifyMessage {
	
	
	public int visible; //number of visible/total records.
	public int total;

	public HCUpdateMessage(HCDataInterface hcdi,int visible, int total) {
		super(null,SUB_TYPE,hcdi);		
		this.visible = visible;
		this.total = total;
		this.applyStateFlag = 0;
	}

	/**
	 * Sets SAEname only when SAEid is non-null, so a null keeps the inherited null; the numeric
	 * SAEid field is left at 0.
	 */
	public HCUpdateMessage(String SAEid,HCDataInterface hcdi,int visible, int total) {
		super(null,SUB_TYPE,hcdi);		
		this.visible = visible;
		this.total = total;		
		this.applyStateFlag = 0;
		if (SAEid != null) {
			this.SAEname = SAEid;
		}
	}
	
	public void setApplyStateFlag(int val){
		this.applyStateFlag = val;
	}
	
	public int getApplyStateFlag(){
		return this.applyStateFlag;
	}

	public static final int SUB_TYPE = 0x0400;
	
	public static final int APPLY_INITIAL_STATE = 1;
	public static final int APPLY_GENERAL_STATE = 2;
	/**
	 * Starts at 0, matching neither APPLY constant, until setApplyStateFlag is called.
	 */
	private int applyStateFlag;
}
