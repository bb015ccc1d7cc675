package fenrevel;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** A drop-down choice whose list is searched by typing. Closed, it shows the selected item;
 * clicked, it lays its list (an ItemListCanvas in a ScrollPane, as high as the height it was
 * given) over the applet below it. Typing narrows the list to the items containing the typed
 * text; Enter or a click chooses. Like Choice it posts an ACTION_EVENT whose arg is the item.
 * Editable, Enter on text no item contains adds it as a new item. */
public class AdvChoice extends Canvas implements FocusListener {
	static Font itemFont = new Font("SansSerif", Font.PLAIN, 11);
	static Color selectionColor = new Color(0, 0, 128);
	static final int CONTROL_HEIGHT = 20;

	boolean filterOnSearch = true;	// typing filters the list (else it jumps to the first match)
	boolean editable = false;

	Applet applet;
	ScrollPane scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	ItemListCanvas list = new ItemListCanvas(scrollPane, this);
	FastVector items = new FastVector(10, 10);
	String selected = null;
	String item = "";		// shown while the list is open
	String searchString = "";
	int menuHeight = 100;
	boolean menuOpen = false;

	public AdvChoice(Applet applet) {
		this.applet = applet;
		scrollPane.add(list);
		list.addFocusListener(this);
		setFocusable(false);	// a click leaves the focus with the open list
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (menuOpen) closeMenu(true);
				else openMenu();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (!menuOpen) closeMenu(true);
			}
		});
	}

	public boolean addItem(String s) {
		if (items.indexOf(s) != -1) return false;
		items.addElement(s);
		if (selected == null) select(s);
		return true;
	}

	public void add(String s) {
		addItem(s);
	}

	public void removeAll() {
		items.removeAllElements();
		selected = null;
		repaint();
	}

	public void select(String s) {
		if (items.indexOf(s) == -1) return;
		selected = s;
		repaint();
	}

	public String getSelectedItem() {
		return selected;
	}

	public int getItemCount() {
		return items.size();
	}

	public void setEditable(boolean b) {
		editable = b;
	}

	public String getItemList() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) sb.append(',');
			sb.append((String)items.elementAt(i));
		}
		return sb.toString();
	}

	// the height given is the open list's; the control itself is one row high
	public void reshape(int x, int y, int width, int height) {
		if (height > CONTROL_HEIGHT) menuHeight = height;
		super.reshape(x, y, width, CONTROL_HEIGHT);
	}

	void openMenu() {
		Rectangle b = getBounds();
		scrollPane.setBounds(b.x, b.y + b.height, b.width, menuHeight);
		applet.add(scrollPane, 0);
		list.setItems(items);
		list.setSelectedIndex(items.indexOf(selected));
		item = selected == null ? "" : selected;
		searchString = "";
		menuOpen = true;
		list.requestFocus();
		repaint();
	}

	void closeMenu(boolean refocus) {
		menuOpen = false;
		// chosen by a press on the list: the list goes at the release (above), so no control beneath gets it
		AWTEvent e = EventQueue.getCurrentEvent();
		if (e != null && e.getSource() == list && e.getID() == MouseEvent.MOUSE_PRESSED) return;
		applet.remove(scrollPane);
		if (refocus) requestFocus();
		repaint();
	}

	void selectItem(String s) {
		if (!menuOpen) return;
		if (s == null && editable && searchString.length() > 0) {
			addItem(searchString);
			s = searchString;
		}
		closeMenu(true);
		if (s == null) return;
		select(s);
		postEvent(new Event(this, Event.ACTION_EVENT, s));
	}

	void setItem(String s) {
		item = s;
		repaint();
	}

	void setSearchString(String s) {
		searchString = s;
	}

	void search(KeyEvent e) {
		char c = e.getKeyChar();
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			if (searchString.length() > 0) searchString = searchString.substring(0, searchString.length() - 1);
		}
		else if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) searchString += c;
		else return;
		item = searchString;
		String s = searchString.toLowerCase();
		if (filterOnSearch) {
			FastVector found = new FastVector(10, 10);
			for (int i = 0; i < items.size(); i++) {
				if (((String)items.elementAt(i)).toLowerCase().indexOf(s) != -1) found.addElement(items.elementAt(i));
			}
			list.invalidate();
			list.setItems(found);
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			if (((String)items.elementAt(i)).toLowerCase().startsWith(s)) {
				list.setSelectedIndex(i);
				break;
			}
		}
	}

	public void focusGained(FocusEvent e) {}

	public void focusLost(FocusEvent e) {
		if (menuOpen && e.getOppositeComponent() != this) closeMenu(false);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, d.width, d.height);
		g.setColor(getForeground());
		g.drawRect(0, 0, d.width - 1, d.height - 1);
		int ax = d.width - 12, ay = d.height / 2 - 2;
		g.fillPolygon(new int[] {ax, ax + 8, ax + 4}, new int[] {ay, ay, ay + 4}, 3);
		String s = menuOpen ? item : selected;
		if (s == null) return;
		g.setFont(itemFont);
		g.clipRect(0, 0, ax - 2, d.height);
		g.drawString(s, 3, d.height / 2 + 4);
	}
}
