package postoffice;

import java.applet.Applet;
import java.awt.Event;

/**
 * Media for messages transmitted between FenreVelS by PostOffice
 */
public class MessageEvent extends Event
{
	public MessageEvent(Applet applet, int kind, HoneycombAppletMessage msg) {
		super(applet, kind, msg);
	}
}
