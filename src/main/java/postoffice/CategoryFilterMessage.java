/*
 * A filter message that also carries an integer category; the constructor replaces the code set by
 * FilterMessage with 0x08000000, so receivers can tell the two apart.
 */
package postoffice;

public class CategoryFilterMessage extends FilterMessage{

	private int category;
	public static final int CATEGORY_MESSAGE_TYPE = 0x08000000;
	
	public CategoryFilterMessage (Object fo, String group, String item, int category, String appletID, String sae_name) {
		super(fo,group,item,appletID,sae_name);
		this.category = category;
		this.setMessageCode(CATEGORY_MESSAGE_TYPE);
	}
	
	public int getCategory(){
		return this.category;
	}
}
