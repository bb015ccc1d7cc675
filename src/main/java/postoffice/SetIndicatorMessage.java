/*
 * Carries an image and a placement code as a filter message with its own message code, so
 * subscribers can pick it out by mask.
 */
package postoffice;

import java.awt.Image;

public class SetIndicatorMessage extends FilterMessage {

	public static final int MESSAGE_TYPE = 0x20000000;

	/**
	 * Placement codes for location, from 1 to 5; the constructors store location unchecked.
	 */
	public static final int TOP_LEFT = 1;
	public static final int TOP_RIGHT = 2;
	public static final int CENTER = 3;
	public static final int BOTTOM_LEFT = 4;
	public static final int BOTTOM_RIGHT = 5;

	public Image image;
	public int location;

	public SetIndicatorMessage(Object fo, String group, String item, Image img, int location, String appletID, String sae_name) {
		super(fo,group,item,appletID,sae_name);
		image = img;
		this.location = location;
		// Set after super, so it replaces any code the superclass constructor set.
		this.setMessageCode(MESSAGE_TYPE);
	}

	public SetIndicatorMessage(Object fo, String group, String item, String multiSelectOp, 
			Image img, int location, String appletID, String sae_name) {
		super(fo,group,item,multiSelectOp,appletID,sae_name);
		image = img;
		this.location = location;
		this.setMessageCode(MESSAGE_TYPE);
	}
}
