/*
 * Draws a drop-down list for an AdvChoice owner inside a ScrollPane, in fixed 13-pixel rows with
 * selectedIndex highlighted. Arrow and page keys move the selection, clamp it to the list, scroll
 * it into view and push the item to the owner. Enter (or space when filterOnSearch is off) and
 * mouse press or release confirm through owner.selectItem, while other keys go to the owner's
 * search. items starts null, so setItems must be called before the list is painted or receives
 * input.
 */
package fenrevel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class ItemListCanvas extends Canvas implements KeyListener, MouseListener, MouseMotionListener {
	ScrollPane		scrollPane;
	AdvChoice	owner;
	FastVector	items = null;
	int			selectedIndex = -1;
	/**
	 * Row pitch; update and the mouse handlers use the literal 13, which has to stay equal to this
	 * value.
	 */
	static final int	ROW_HEIGHT = 13;

	public ItemListCanvas(ScrollPane scrollPane, AdvChoice owner){
		this.scrollPane = scrollPane;
		this.owner = owner;
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		scrollToSelection(true);
		repaint();
	}
	
	public String getSelectedItem() {
		return (String)items.elementAt(selectedIndex);
	}
	
	public void setItems(FastVector items) {
		this.items = items;
		scrollPane.validate();
	}

	/**
	 * Height is rows*13+2, raised to at least the viewport height. Width shrinks by the scrollbar
	 * only when content is taller than the viewport. For example 20 items give 262, which in a
	 * 150-high pane with 1-pixel insets exceeds 148, so the width narrows.
	 */
	public Dimension getPreferredSize() {
		Rectangle bounds = scrollPane.getBounds();

		int border = scrollPane.getInsets().top * 2;
		int prefHeight = items == null ? 100 : items.size() * ROW_HEIGHT + 2;
		if (prefHeight < bounds.height - border) {
			prefHeight = bounds.height - border;
		}
		int prefWidth = prefHeight > bounds.height - border ? bounds.width - (scrollPane.getVScrollbarWidth() + border) : bounds.width - border;
		
		return new Dimension(prefWidth, prefHeight);
	}
	
	public void paint(Graphics g) {
		update(g);
	}
	
	public void update(Graphics g) {
		int x = 2;
		// The first baseline sits at 11, so the highlight rectangle at y-11 covers the whole
		// 13-pixel row.
		int y = 11;	
		Rectangle bounds = getBounds();
		
		g.setColor(Color.white);
		g.fillRect(0, 0, bounds.width, bounds.height);
		
		g.setColor(Color.black);
		g.setFont(AdvChoice.itemFont);
		for (int i = 0; i < items.size(); i++) {
			if (selectedIndex == i) {
				g.setColor(AdvChoice.selectionColor);
				g.fillRect(0, y - 11, bounds.width, ROW_HEIGHT);
				g.setColor(Color.white);
			}
			g.drawString((String)items.elementAt(i), x, y);
			if (selectedIndex == i) {
				g.setColor(Color.black);
			}
			y += 13;
		}
	}
	
	/**
	 * force puts the selected row at the top. Otherwise the view scrolls only when the row is
	 * above it, or it brings a row below the view up to the last full row. viewportHeight is
	 * rounded down to whole rows, so 150 becomes 143.
	 */
	private void scrollToSelection(boolean force) {
		int index = selectedIndex * ROW_HEIGHT;
		int scrollOffset = scrollPane.getScrollPosition().y;
		int viewportHeight = scrollPane.getBounds().height / ROW_HEIGHT * ROW_HEIGHT;

		if (force || index < scrollOffset) {
			scrollPane.setScrollPosition(0, index);
		}
		else if (index >= scrollOffset + viewportHeight) {
			scrollPane.setScrollPosition(0, index - (viewportHeight - ROW_HEIGHT));
		}
	}

	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		boolean keySearch = false;
		
		if (keyCode == KeyEvent.VK_UP) {
			--selectedIndex;
		}
		else if (keyCode == KeyEvent.VK_DOWN) {
			++selectedIndex;
		}
		else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
			selectedIndex += scrollPane.getBounds().height / ROW_HEIGHT;
		}
		else if (keyCode == KeyEvent.VK_PAGE_UP) {
			selectedIndex -= scrollPane.getBounds().height / ROW_HEIGHT;
		}
		else if (keyCode == KeyEvent.VK_ENTER ||
			(!owner.filterOnSearch && keyCode == KeyEvent.VK_SPACE)) {
			// An empty list confirms with null instead of indexing.
			String selection = items.size() > 0 ? (String)items.elementAt(selectedIndex) : null;
			owner.selectItem(selection);
			return;
		}
		else if (keyCode == KeyEvent.VK_ESCAPE) {
			owner.closeMenu(true);
		}
		else {
			owner.search(e);
			keySearch = true;
			owner.repaint();
			// In filter mode the list is reset to its first row and the item is not pushed to the
			// owner.
			if (owner.filterOnSearch) {
				selectedIndex = 0;
				scrollToSelection(false);
				repaint();
				return;
			}
		}
		
		// An empty list leaves no selection (-1) and skips the owner updates.
		if (items.size() == 0) {
			selectedIndex = -1;
			repaint();
			return;
		}
		
		if (selectedIndex < 0) {
		selectedIndex = 0;
		}
		else if (selectedIndex >= items.size()) {
			selectedIndex = items.size() - 1;
		}
		scrollToSelection(false);
		owner.setItem((String)items.elementAt(selectedIndex));
		// Typed search keys keep the user's search text rather than replacing it with the matched
		// item.
		if (!keySearch) {
			owner.setSearchString((String)items.elementAt(selectedIndex));
		}
		repaint();
	}
	
	public void keyReleased(KeyEvent e) {};
	
	public void keyTyped(KeyEvent e) {};

	public void mouseMoved(MouseEvent e) {
		// The row comes from the y offset divided by 13 and is clamped only against the end of the
		// list; an empty list gives -1.
		selectedIndex = e.getY() / 13;
		if (selectedIndex >= items.size()) {
			selectedIndex = items.size() - 1;
		}
		repaint();
	}
	
	public void mouseDragged(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {};
	
	public void mouseEntered(MouseEvent e) {};
	
	public void mouseExited(MouseEvent e) {};

	public void mouseReleased(MouseEvent e) {
		selectedIndex = e.getY() / 13;
		if (selectedIndex >= items.size()) {
			selectedIndex = items.size() - 1;
		}
		owner.selectItem(items.size() > 0 ? (String)items.elementAt(selectedIndex) : null);
	}
	
	public void mousePressed(MouseEvent e){
		// A press confirms immediately, in the same way as a release.
		mouseReleased(e);
	};
}
