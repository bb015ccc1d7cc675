/*
 * Declares the contract for an applet that has a settable ID, a group, a started flag, state
 * exchanged as object arrays, and resizing.
 */
package fenrevel;

public interface HoneycombApplet
{
	public static final String NOT_FOUND = "Not Found";
	public String getGroup();
	public String getID();
	public void setID(String ID);
	public boolean started();
	public String[] setState(Object[] state);
	public Object[] getState();
	public void resizeApplet(int width, int height);
}
