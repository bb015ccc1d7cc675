package fenrevel;

import java.awt.MediaTracker;

/**
 * Status bar element, which SupportApplet adds to every support applet by name.
 * Nothing in the applets says what it shows (the treemap's status messages go to
 * the browser's status line), so it makes no controls.
 */
public class SAE_StatusBar extends SupportAppletElement {

	public static SupportAppletElement[] generateControls(SupportApplet applet, Object version, MediaTracker tracker) {
		return new SupportAppletElement[0];
	}
}
