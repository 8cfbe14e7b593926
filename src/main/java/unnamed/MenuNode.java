/*
 * Holds an ordered list of MenuItems with one selected index, measures them into a box of
 * equal-height rows and draws it. The position passed to paint is stored and later used by
 * contains and pointerPressed, so a node must be painted before presses can hit it. The selection
 * moves through moveSelection, setIndex or a press. choose then hands the selected enabled item to
 * onMenuAction, which subclasses override.
 */
package unnamed;

import java.util.Vector;

/**
 * A list of menu items drawn as a box of rows (image and text). A chosen item goes to
 * onMenuAction, which by default sends the item's command to its listener; subclasses handle
 * their entries themselves.
 */
public class MenuNode {

	/** A floating node is the touch menu under the status pane. */
	public boolean floating;

	protected final Vector<MenuItem> items = new Vector<>();
	/**
	 * -1 only while the node is empty; adding the first item makes it 0.
	 */
	private int selected = -1;
	private boolean visible = true;
	private int spacing = 4;
	private int x, y, width, rowHeight;

	/**
	 * Adds the item fromEnd places before the end; 0 appends it.
	 */
	public void addItem(MenuItem item, int fromEnd) {
		// The position is counted from the end: with 5 items, fromEnd 2 inserts at index 3, before
		// the last two.
		items.insertElementAt(item, items.size() - fromEnd);
		itemAdded();
	}

	public MenuItem addItem(Image image, String text, Object value) {
		MenuItem item = new MenuItem(image, text, value);
		items.addElement(item);
		itemAdded();
		return item;
	}

	/**
	 * Adds an item with the named image whose command goes to listener.
	 */
	public Object addItem(String text, String image, MenuListener listener, String command) {
		return add(ImageLoader.get(image), text, listener, command, null);
	}

	/**
	 * Adds an item without image; data is its value.
	 */
	public Object addMenuItem(String text, String command, MenuListener listener, Object data) {
		return add(null, text, listener, command, data);
	}

	private MenuItem add(Image image, String text, MenuListener listener, String command, Object value) {
		MenuItem item = new MenuItem(image, text, value);
		item.listener = listener;
		item.command = command;
		items.addElement(item);
		itemAdded();
		return item;
	}

	private void itemAdded() {
		if (selected < 0)
			selected = 0;
	}

	/** Adds an item created for another node, unless it is here already. */
	public void attach(MenuItem item) {
		// MenuItem keeps Object's equals, so this tests for the same instance. One item can belong
		// to several nodes; only a duplicate within this node is prevented.
		if (!items.contains(item)) {
			items.addElement(item);
			itemAdded();
		}
	}

	/** The first item with this text, or null. */
	public MenuItem findItem(String text) {
		for (int i = 0; i < items.size(); i++) {
			if (text.equals(items.elementAt(i).text))
				return items.elementAt(i);
		}
		return null;
	}

	public void removeItem(Object item) {
		items.removeElement(item);
		// Keeps the selection in range; removing the only item sets it to -1.
		if (selected >= items.size())
			selected = items.size() - 1;
	}

	public void removeAll() {
		items.removeAllElements();
		selected = -1;
	}

	public void clear() {
		removeAll();
	}

	public int getItemCount() {
		return items.size();
	}

	public MenuItem getItem(int index) {
		return items.elementAt(index);
	}

	/** The selected item, -1 when the node is empty. */
	public int getIndex() {
		return selected;
	}

	public void setIndex(int index) {
		if (index >= 0 && index < items.size())
			selected = index;
	}

	/** Moves the selection by step, skipping disabled items. */
	public void moveSelection(int step) {
		int n = items.size();
		// With no items the loop never runs, so the modulo never divides by zero. If every item is
		// disabled, the selection stays where it was.
		for (int i = 1; i <= n; i++) {
			// Wraps to a valid index for negative steps: with 4 items, selected 0 and step -1
			// gives 3.
			int next = ((selected + step * i) % n + n) % n;
			if (items.elementAt(next).enabled) {
				selected = next;
				return;
			}
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/**
	 * Measures the rows after items changed.
	 */
	public void layout() {
		MenuStyle font = GuiMaster.mediumPlainFont;
		// All rows share one height: the font height, or the tallest image when taller, plus
		// spacing above and below. A 20-pixel font with spacing 4 gives 28.
		rowHeight = font.getHeight();
		width = 0;
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = items.elementAt(i);
			// A null text is measured as an empty string.
			int w = font.stringWidth(item.text == null ? "" : item.text);
			if (item.image != null) {
				w += item.image.getWidth() + spacing;
				rowHeight = Math.max(rowHeight, item.image.getHeight());
			}
			width = Math.max(width, w);
		}
		rowHeight += 2 * spacing;
		width += 2 * spacing;
	}

	/** Re-measures after items were enabled, disabled or renamed. */
	public void rebuild() {
		layout();
		if (selected >= 0 && !items.elementAt(selected).enabled)
			moveSelection(1);
	}

	/** Rebuilds and repaints the screen. */
	public void update() {
		rebuild();
		GuiMaster.repaintCanvas();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return rowHeight * items.size();
	}

	/**
	 * Draws the rows with their top left corner at (x, y).
	 */
	public void paint(int x, int y, Graphics g) {
		// Measures on demand when the node is painted before layout was ever called.
		if (rowHeight == 0)
			layout();
		// x and y are stored before the visibility test, so hit testing follows the last paint
		// position even for a hidden or empty node.
		this.x = x;
		this.y = y;
		if (!visible || items.isEmpty())
			return;
		InteractionLock.setArgbColor(g, 0xc0e0e0e0);
		g.fillRoundRect(x, y, width, getHeight(), 10, 10);
		g.setFont(GuiMaster.mediumPlainFont);
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = items.elementAt(i);
			int top = y + i * rowHeight;
			if (i == selected) {
				g.setColor(GuiMaster.highlightColor);
				g.fillRect(x, top, width, rowHeight);
			}
			int tx = x + spacing;
			if (item.image != null) {
				g.drawImage(item.image, tx, top + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
				tx += item.image.getWidth() + spacing;
			}
			// Disabled rows are grey, the selected row is white on the highlight, and all others
			// are black.
			g.setColor(!item.enabled ? 0x808080 : i == selected ? 0xFFFFFF : 0x000000);
			g.drawString(item.text == null ? "" : item.text, tx,
					top + (rowHeight - GuiMaster.mediumPlainFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	public boolean contains(int px, int py) {
		return visible && px >= x && px < x + width && py >= y && py < y + getHeight();
	}

	/**
	 * Chooses the enabled item under (px, py); true when the press hit the node.
	 */
	public boolean pointerPressed(int px, int py) {
		if (!contains(px, py) || rowHeight == 0)
			return false;
		// The row comes from the offset into the box. A press on a disabled row selects nothing
		// but still counts as a hit.
		int row = (py - y) / rowHeight;
		if (row < items.size() && items.elementAt(row).enabled) {
			selected = row;
			choose();
		}
		return true;
	}

	/** Chooses the selected item. */
	public void choose() {
		if (selected >= 0 && selected < items.size() && items.elementAt(selected).enabled)
			onMenuAction(true, items.elementAt(selected), selected);
	}

	/**
	 * An item was chosen (selected) or left (not selected). Sends the command of a chosen item to
	 * its listener; returns true when handled.
	 */
	public boolean onMenuAction(boolean selected, Object item, int index) {
		MenuItem menuItem = (MenuItem) item;
		// Only a chosen item that has a listener is handled; leaving an item, or choosing one
		// without a listener, returns false.
		if (selected && menuItem.listener != null) {
			menuItem.listener.onActionSelected(menuItem.command);
			return true;
		}
		return false;
	}
}
