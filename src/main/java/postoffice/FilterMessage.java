/*
 * Carries a filter choice: an arbitrary filter object plus group and item names, tagged with the
 * sending applet's ID and a name stored in SAEname.
 */
package postoffice;

public class FilterMessage extends HoneycombAppletMessage {

	public static final int MESSAGE_TYPE = 0x10000000;
	
	public Object filterObject;
	public String group;
	public String item;
	
	/**
	 * Stays null unless the six-argument constructor is used.
	 */
	public String multiSelectOp;
	
	public String name;
	
	public FilterMessage (Object fo, String group, String item, String appletID, String sae_name) {
		this.filterObject = fo;
		this.group = group; 
		this.item = item;
		this.multiSelectOp = null;
		this.setMessageCode(MESSAGE_TYPE);
		this.appletID = appletID;
		this.SAEname = sae_name;
	}
	
	/**
	 * Same as the five-argument form but also records multiSelectOp; subclasses built on the
	 * five-argument form get null here.
	 */
	public FilterMessage (Object fo, String group, String item, String multiSelectOp, String appletID, String sae_name) {
		this.filterObject = fo;
		this.group = group; 
		this.item = item;
		this.multiSelectOp = multiSelectOp;
		this.setMessageCode(MESSAGE_TYPE);
		this.appletID = appletID;
		this.SAEname = sae_name;
	}
	
}
