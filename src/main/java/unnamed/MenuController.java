/*
 * Runs the bottom menu bar of the map screen as a fixed array of six IconSpec slots. Only visible
 * slots with a node are drawn and hit-tested, packed from the left edge. The open, expanded,
 * active and pressedSlot fields are changed by handlePointer, handleRelease and findItem, and
 * drawMenu reads them. A press is recorded by handlePointer and acted on only by handleRelease
 * over the same slot. Subclasses supply selectItem for slots without a node, plus the level
 * callbacks used by the nodes that setTarget builds.
 */
package unnamed;

/**
 * The map screen's menu: a bar of slots along the bottom edge, each an IconSpec whose node (a
 * MenuNode) opens above the bar. Slot 0 holds the main menu, slot 1 the map sets of the data
 * folder, slot 3 the levels of the current map set and slot 5 the NMS menu. A slot without a node
 * is left out of the bar.
 */
public abstract class MenuController {

	static final int SLOTS = 6;
	static final int MAP_SLOT = 1;
	static final int LEVEL_SLOT = 3;

	/** Set while a floating menu (Speichern / Zurück) must stay open. */
	public boolean locked;

	/**
	 * Slots sit at fixed indices, but a slot's place on the bar comes from how many shown slots
	 * precede it, so hiding one shifts every slot to its right.
	 */
	private final IconSpec[] slots = new IconSpec[SLOTS];
	private int height, width;
	private boolean open;
	private boolean expanded;
	private int active;
	private boolean barHit;
	private int pressedSlot = -1;

	/** A slot was chosen that has no node; returns 2 when the menu is to close. */
	public abstract int selectItem(IconSpec spec);

	public abstract void showDialog(Dialog dialog);

	/** The level entry index was chosen. */
	public abstract void setLevel(int level);

	public abstract int getLevel();

	public MenuController(int height, int width) {
		this.height = height;
		this.width = width;
		slots[0] = new IconSpec(0, "menu.png", "Menü", 0);
		slots[1] = new IconSpec(1, "m_map.png", "Karte", 0);
		slots[2] = new IconSpec(2, "track.png", "Track", 0);
		slots[3] = new IconSpec(3, "m_level.png", "Ebene", 0);
		slots[4] = new IconSpec(4, "m_view.png", "Ansicht", 0);
		slots[5] = new IconSpec(5, "a_nms.png", "NMS", 0);
	}

	public IconSpec getRootItem() {
		return slots[0];
	}

	public IconSpec getItem(int slot) {
		return slots[slot];
	}

	/** The slot whose node is open, or was open last. */
	public IconSpec getActiveIcon() {
		return slots[active];
	}

	public void showNode(int first, int count) {
		for (int i = first; i < first + count; i++)
			slots[i].setVisible(true);
	}

	public void hideNode(int first, int count) {
		for (int i = first; i < first + count; i++) {
			slots[i].setVisible(false);
			// Hiding the active slot drops back to slot 0 with no node expanded.
			if (i == active)
				reset();
		}
	}

	/** Makes slot the active one. */
	public void setActiveSlot(int slot) {
		active = slot;
	}

	/**
	 * With a map set the level slot lists its levels, the coarsest first (the position that
	 * selectIndex gets for level i is size - i - 1); choosing one calls setLevel with its level.
	 * The map slot lists the map sets by name, target marked; choosing one opens it.
	 */
	public void setTarget(MapObject target) {
		MenuNode levels = null;
		if (target instanceof RouteObject) {
			levels = new MenuNode() {
				@Override
				public boolean onMenuAction(boolean selected, Object item, int index) {
					// Items were added from the top level down, so the index is reversed back into
					// a level: with three levels, index 0 gives 3 - 0 - 1 = 2.
					if (selected)
						setLevel(items.size() - index - 1);
					return true;
				}
			};
			RouteObject route = (RouteObject) target;
			for (int i = route.getLevelCount() - 1; i >= 0; i--)
				levels.addItem(null, ((LevelEntry) route.levels.elementAt(i)).name, null);
			levels.layout();
		}
		// Without a RouteObject the level slot gets no node, so it drops out of the bar.
		slots[LEVEL_SLOT].setNode(levels);
		MenuNode maps = new MenuNode() {
			@Override
			public boolean onMenuAction(boolean selected, Object item, int index) {
				if (selected)
					AppRegistry.getInstance().open((MapObject) ((MenuItem) item).value, null, false);
				return true;
			}
		};
		MapObject[] all = RouteObject.findByType(3);
		for (int i = 0; i < all.length; i++) {
			maps.addItem(null, all[i].toString(), all[i]);
			// Marks the current target's entry, so the map list opens on it.
			if (all[i] == target)
				maps.setIndex(i);
		}
		maps.layout();
		slots[MAP_SLOT].setNode(maps);
	}

	/** Marks the entry of the current level. */
	public void selectIndex(int index) {
		MenuNode levels = slots[LEVEL_SLOT].getNode();
		if (levels != null)
			levels.setIndex(index);
	}

	public void clear() {
		setTarget(null);
		reset();
	}

	/** Back to the main slot with no node open. */
	public void reset() {
		active = 0;
		expanded = false;
		pressedSlot = -1;
	}

	public void resize(int height, int width) {
		this.height = height;
		this.width = width;
	}

	/** While locked (the floating menu) the menu does not close. */
	public void setOpen(boolean open) {
		// While locked, a close request is ignored entirely: open stays true and the node stays
		// expanded.
		if (!open && locked)
			return;
		this.open = open;
		if (!open) {
			expanded = false;
			pressedSlot = -1;
		}
	}

	public boolean isVisible() {
		return open;
	}

	/** Opens the menu; with node the active slot's node opens too. */
	public void openMenu(boolean node) {
		open = true;
		// A slot without a node cannot expand, so the bar opens on its own.
		expanded = node && slots[active].getNode() != null;
	}

	/** Opens the active slot's node. */
	public void expand() {
		openMenu(true);
	}

	/**
	 * While active the menu stays open with the active node (the floating menu) expanded.
	 */
	public void setActive(boolean active) {
		// locked is set before anything else, so setActive(false) clears it first and the
		// following setOpen(false) really closes.
		locked = active;
		if (active)
			openMenu(true);
		else
			setOpen(false);
	}

	private int slotSize() {
		// Slots are at least 32 pixels square, or twice the font height when that is larger: a
		// 20-pixel font gives 40.
		return Math.max(2 * GuiMaster.mediumPlainFont.getHeight(), 32);
	}

	private int barY() {
		return height - slotSize();
	}

	/** The shown slots: visible ones with a node. */
	private boolean shown(IconSpec slot) {
		return slot.visible && slot.getNode() != null;
	}

	private int slotAt(int x, int y) {
		if (y < barY())
			return -1;
		int size = slotSize();
		int left = 0;
		for (int i = 0; i < SLOTS; i++) {
			if (shown(slots[i])) {
				// x is matched against a running left edge that counts only shown slots, so with
				// slots 2 and 3 hidden, slot 4 takes the third cell.
				if (x >= left && x < left + size)
					return i;
				left += size;
			}
		}
		return -1;
	}

	private int slotX(int slot) {
		int left = 0;
		for (int i = 0; i < slot; i++)
			if (shown(slots[i]))
				left += slotSize();
		return left;
	}

	private MenuNode openNode() {
		return open && expanded ? slots[active].getNode() : null;
	}

	public boolean containsPoint(int x, int y) {
		MenuNode node = openNode();
		return open && (slotAt(x, y) >= 0 || node != null && node.contains(x, y));
	}

	/**
	 * A press on the open menu. True when it hit the open node or the open slot; a press on the
	 * open node chooses its item at once, a press on another slot waits for handleRelease.
	 */
	public boolean handlePointer(int x, int y) {
		// Both are cleared first, so a press that misses leaves no stale slot for handleRelease or
		// isOpenBar.
		barHit = false;
		pressedSlot = -1;
		if (!open)
			return false;
		MenuNode node = openNode();
		// The open node gets the press before the bar does.
		if (node != null && node.pointerPressed(x, y))
			return true;
		int slot = slotAt(x, y);
		if (slot < 0)
			return false;
		// A press on the slot that is open already closes the menu.
		barHit = expanded && slot == active;
		// The slot is remembered even when false is returned, so a release on the same slot still
		// opens it.
		pressedSlot = slot;
		return barHit;
	}

	/** True when the last handled press hit the slot that was open. */
	public boolean isOpenBar() {
		return barHit;
	}

	/**
	 * A release on the slot pressed before opens its node, or runs it when it has none. True when
	 * the menu is to close.
	 */
	public boolean handleRelease(int x, int y) {
		int slot = slotAt(x, y);
		boolean close = false;
		// A release on another slot, or off the bar, cancels the press.
		if (slot >= 0 && slot == pressedSlot) {
			close = activate(slot);
		}
		pressedSlot = -1;
		return close;
	}

	private boolean activate(int slot) {
		if (slots[slot].getNode() != null) {
			active = slot;
			expanded = true;
			return false;
		}
		// A slot without a node goes to selectItem, and only a result of 2 closes the menu.
		return selectItem(slots[slot]) == 2;
	}

	/**
	 * Keys on the open menu: up and down move in the open node, left and right change the slot,
	 * fire chooses. Returns the index of the chosen item, or -1.
	 */
	public int findItem(int action, int keyCode) {
		MenuNode node = openNode();
		switch (action) {
		case 1:
		case 6:
			if (node != null)
				node.moveSelection(action == 1 ? -1 : 1);
			break;
		case 2:
		case 5:
			for (int i = 1; i < SLOTS; i++) {
				// Wraps both ways through 0 to 5: going left from slot 0, (-1 % 6 + 6) % 6 gives
				// 5. Slots without a shown node are skipped; if none qualifies, active stays
				// unchanged.
				int next = ((active + (action == 2 ? -i : i)) % SLOTS + SLOTS) % SLOTS;
				if (shown(slots[next]) && slots[next].getNode() != null) {
					active = next;
					expanded = true;
					break;
				}
			}
			break;
		case 8:
			// Fire on an open node with a selection runs that item and returns its index. With no
			// node open, fire expands the active slot's node instead.
			if (node != null && node.getIndex() >= 0) {
				node.choose();
				return node.getIndex();
			}
			if (node == null && slots[active].getNode() != null)
				expanded = true;
			break;
		default:
			break;
		}
		return -1;
	}

	/**
	 * Draws the bar and the open node above it.
	 */
	public void drawMenu(Graphics g) {
		int size = slotSize();
		int y = barY();
		InteractionLock.setArgbColor(g, 0xc0e0e0e0);
		g.fillRect(0, y, width, size);
		g.setFont(GuiMaster.smallPlainFont);
		for (int i = 0; i < SLOTS; i++) {
			IconSpec slot = slots[i];
			if (!shown(slot))
				continue;
			int x = slotX(i);
			if (i == active && expanded) {
				g.setColor(GuiMaster.highlightColor);
				g.fillRect(x, y, size, size);
			}
			Image image = ImageLoader.get(slot.getIcon());
			if (image != null) {
				g.drawImage(image, x + size / 2, y + size / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.setColor(0x000000);
				g.drawString(slot.label, x + size / 2, y + size / 2, Graphics.HCENTER | Graphics.TOP);
			}
		}
		MenuNode node = openNode();
		if (node != null) {
			// The node is laid out each frame, so the width used for clamping matches its current
			// items.
			node.layout();
			// Keeps the node on screen: it starts at the slot's x but is pulled left until its
			// right edge fits, and never past 0. With width 240, a node 100 wide and the slot at
			// 200, it lands at 140.
			int nx = Math.max(0, Math.min(slotX(active), width - node.getWidth()));
			// Painted 2 pixels above the bar. This call also records the position that contains
			// and pointerPressed test against.
			node.paint(nx, y - node.getHeight() - 2, g);
		}
	}
}
