/*
 * A filter message with no group that carries a note ID; the constructor replaces the filter code
 * with 0x20000001.
 */
package postoffice;

public class PopupNoteMessage extends FilterMessage {
	
	public static final int MESSAGE_TYPE = 0x20000000;

	public static final int POPUP_NOTE = 1;
	
	public int id;
	
	public PopupNoteMessage(int noteID, Object fo, String item, String appletID, String sae_name) {
		super(fo,null,item,appletID,sae_name);
		this.id = noteID;
		this.setMessageCode(MESSAGE_TYPE | POPUP_NOTE);
	}
}
