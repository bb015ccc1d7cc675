/*
 * Paints a mouse-over panel inside a configured rectangle for the honeycomb node named by each
 * incoming ExtendedUpdateMessage. A group node uses the group layout and any other node the cell
 * layout. While frozen, the display stays on the previous node instead of following the current
 * one. The configuration is "label|rectangle".
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.HoneycombAppletMessage;

public class SAE_MouseOver extends SupportAppletElement {

	int subscriptionMask = 67109376;
	sybedex.MouseOverLayout popup;
	Rectangle area;
	FastHashtable params;

	NodeInterface currentNode;
	HCDataInterface dataInterface;
	Applet applet;
	boolean frozen = false;

	public SAE_MouseOver (SupportApplet applet, MediaTracker tracker, String cfg) {
		if (applet == null || cfg == null)
			return;

		controlId = getSAEid();
        this.applet = applet;

		if (!parseConfig(applet, cfg)) {
			System.err.println("ERROR: SupportApplet: can't parse '" + cfg + "'");
			return;
		}
	}

	public static SupportAppletElement[] generateControls(SupportApplet applet, Object unused, MediaTracker tracker) {

		String cfgstr = applet.getParameter("mouseover");

		SupportAppletElement [] out = new SupportAppletElement[0];
		if (cfgstr != null) {
			out = new SupportAppletElement [1];
			out[0] = new SAE_MouseOver(applet,tracker,cfgstr);
		}

		return out;
	}

	public boolean subscribesTo(int cls) { return (cls == subscriptionMask); }
	public int getSubscriptions() { return subscriptionMask; }

	/**
	 * Any message that is not an ExtendedUpdateMessage throws ClassCastException. Every other path
	 * ends in a repaint.
	 */
	public boolean receivePOmessage(HoneycombAppletMessage m) throws Exception {
		dataInterface = ((postoffice.ExtendedUpdateMessage)m).hcdi;

		if (frozen){
			if (dataInterface.getPreviousNode() == null){
				currentNode = dataInterface.getCurrentNode();
			}
			else {
				// While frozen, an update whose previous node is already shown returns without
				// recomputing the layout or repainting.
				if (dataInterface.getPreviousNode() == currentNode)
					return true;
				currentNode = dataInterface.getPreviousNode();
			}
		}
		else
			currentNode = dataInterface.getCurrentNode();

		if (currentNode==null) popup = null;
		else if (currentNode.isGroup())
			popup = (sybedex.MouseOverLayout)dataInterface.getParam(Statics.GROUP_MO_LAYOUT); // set Panel Popup for group node
		else
			popup = (sybedex.MouseOverLayout)dataInterface.getParam(Statics.CELL_MO_LAYOUT); // set Panel Popup for non-group node

		applet.repaint();
		return true;
	}

	/**
	 * Needs area, so this works only after parseConfig succeeded. With no node, the area is
	 * cleared to the applet background.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		Graphics g2 = g.create();
		g2.clipRect(area.x, area.y, area.width, area.height);

		if (popup != null){
			popup.measureWithNode(g2, dataInterface, area.width, 0, currentNode);
			popup.paint(g2, dataInterface, area.x, area.y);

		}
		else{
			g2.setColor(applet.getBackground());
			g2.fillRect(area.x, area.y, area.width, area.height);
		}

		g2.dispose();
	}

	/**
	 * Dereferences dataInterface, so it must be called only after at least one update message has
	 * arrived.
	 */
	public void freezeMobox(boolean f){
		frozen = f;
		// if there was a previous item, go back to it
		if (f && dataInterface.getPreviousNode()!=null && dataInterface.getPreviousNode()!= currentNode){
			currentNode = dataInterface.getPreviousNode();
			// Uses the cell layout here whether or not the restored node is a group.
			popup = (sybedex.MouseOverLayout)dataInterface.getParam(Statics.CELL_MO_LAYOUT); // set Panel Popup for non-group node
			applet.repaint();
		}
	}

	public boolean isMoboxFrozen(){ return frozen; }

	private boolean parseConfig(SupportApplet applet, String cfg) {
		if (cfg == null)
			return false;
		String [] toks = parseTokens(cfg, "|");

		// Needs exactly two fields; the label is parsed, but only the first rectangle of the
		// second field is kept.
		if (toks.length != 2)
			return false;

		parseLabel(toks[0]);

		Rectangle rr[]  = parseRectangles(toks[1]);

		if (rr.length == 0)
			return false;

		area = rr[0];
		return true;
	}
}
