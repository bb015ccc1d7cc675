/*
 * Base class for every message: an int code whose bits name the type and sub-type, two spare
 * object slots, numeric and string SAE identifiers, and the sending applet's ID.
 */
package postoffice;

/**
 *  Abstraction for notifications, commands, and queries
 * transmitted between Honeycomb applets.
 */
public class HoneycombAppletMessage {

	public int messageCode;
	
	public int SAEid = 0;
	public Object object1;
	public Object object2;
	public String appletID = null;
	public String SAEname = null;

        public HoneycombAppletMessage() {
		setMessageCode(0);
        }

        /**
         * Package-private, so only classes in postoffice can pass the code here; others call
         * setMessageCode.
         */
        HoneycombAppletMessage(int type) {
		setMessageCode(type);
	}

        /**
         * Does nothing here; ChangeCategoryMessage overrides it to print its fields.
         */
        public void dumpMessage() {
        }

	public void setMessageCode(int type) { this.messageCode = type; }
	public int getMessageCode() { return messageCode; }

	public void setObject1(Object o) { this.object1 = o; }
	public Object getObject1() { return object1; }

	public void setObject2(Object o) { this.object2 = o; }
	public Object getObject2() { return object2; }
}
