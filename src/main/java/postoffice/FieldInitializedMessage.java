/*
 * Signals, under code 0x800000 set through the package-private base constructor, that a data
 * interface is ready, and hands that interface to receivers.
 */
package postoffice;

import fenrevel.HCDataInterface;

public class FieldInitializedMessage extends HoneycombAppletMessage {

	public static final int MESSAGE_TYPE = 0x800000;
	
	public FieldInitializedMessage (HCDataInterface hcdi) {	
		super(MESSAGE_TYPE);
		this.hcdi = hcdi;		
	}
	
	public HCDataInterface getHCDataInterface() { return hcdi; };
	private HCDataInterface hcdi = null;
}
