/*
 * Abstract icon bar anchored at the right edge of the screen. Orientation 16 lays icons out in a
 * row at the top; any other value stacks them, centred vertically. `layoutItems` computes the
 * anchors and each icon's hit box, and `draw` runs it lazily while both anchors are 0. A press
 * toggles state 2 of the hit icon and focuses it, and a release inside the bar passes the focused
 * icon to the abstract `selectItem`.
 */
package unnamed;

public abstract class MenuBar implements Widget {

	private IconSpec[] items;
	/**
	 * Set when the bar turns visible; presses within 100 ms of that are ignored.
	 */
	private long pressTime;

	protected boolean visible;
	protected boolean pressed;

	protected int itemHeight;
	protected int barPosition;
	protected int barWidth;
	protected int barSpacing;
	private int orientation;

	private int focusIndex;
	private int anchorX;
	private int anchorY;
	/**
	 * Icon height and width, taken from the first item's icon only.
	 */
	private int itemLength;
	private int itemBreadth;


	public abstract int selectItem (IconSpec item);

	public MenuBar(IconSpec[] menuItems, int orientation) {
		this.orientation = orientation;
		this.setItems(menuItems);
	}

	/**
	 * `items` must be non-null, because the loop reads its length. An empty array leaves the icon
	 * sizes unchanged.
	 */
	protected void setItems(IconSpec[] menuItems) {
		items = menuItems;
		if (items != null) {
			if (items.length > 0) {
				itemLength = ImageLoader.get(items[0].iconName).getHeight();
				itemBreadth = ImageLoader.get(items[0].iconName).getWidth();
			}
		}
		// Provisional value of one icon height; `layoutItems` replaces it.
		itemHeight = itemLength;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i].clear(2);
			}
		}
	}

	public int getItemHeight() {
		return (itemHeight);
	}

	public void drawBar (Graphics g) {
		if (visible) {
			int colour = g.getColor();
			InteractionLock.setArgbColor(g, 0xc0e0e0e0);
			// The horizontal background starts at x=2 and is `screenWidth-4` wide, with an image
			// at its left end.
			if (orientation == 16) {
				g.fillRoundRect (2, anchorY,
					 barPosition, itemHeight, 10, 10);
				g.setColor(colour);
				Image image = ImageLoader.get("apemap.png");
				g.drawImage(image, itemHeight/2, anchorY + itemHeight/2, Graphics.LEFT | Graphics.VCENTER);
			} else {
				g.fillRoundRect (anchorX - 2, anchorY,
					 barWidth, itemHeight, 10, 10);
				g.setColor(colour);
			}
		}
	}

	/**
	 * Accepts y strictly within `itemHeight/3` above and below the bar. With `itemHeight` 30, y
	 * must lie between `anchorY-10` and `anchorY+40`; x has only a left limit, which is stricter
	 * while the bar is hidden.
	 */
	public boolean containsPoint(int x, int y) {
		int touchBuffer = itemHeight / 3;
		boolean within;
		if (visible) {
			within = (anchorX - touchBuffer <= x)
				&& (anchorY - touchBuffer < y)
				&& (y < anchorY + (itemHeight + touchBuffer));
		} else {
			within = (anchorX - itemHeight + barWidth - touchBuffer < x)
				&& (anchorY - touchBuffer < y)
				&& (y < anchorY + (itemHeight + touchBuffer));
		}
		return(within);
	}

	@Override
	public boolean draw(Graphics g) {
		if (anchorX == 0  && anchorY == 0) {
			layoutToScreen();
		}
		drawBar(g);
		if (visible) {
			int length = items.length;
			// The running position advances along x for orientation 16 and along y otherwise.
			int offset = orientation == 16 ? anchorX : anchorY;
			ClipGraphics cg = null;
			// with the option "transparency" off every icon is drawn opaque
			if (g instanceof ClipGraphics && Transparency.enabled) {
				cg = (ClipGraphics) g;
			}
			for (int i = 0; i < length; i++) {
				boolean isFocus = i == focusIndex;
				IconSpec item = items[i];
				if (item.visible) {
					Image image =
						isFocus?
						 ImageLoader.get(item.getActiveIcon()):
						 ImageLoader.get(item.getIcon());
					if (cg != null) {
						// The focused icon is opaque and the others use alpha 170; alpha is
						// restored to 255 after the loop.
						cg.setAlpha(isFocus ? 255 : 170);
					}
					if (orientation == 16) {
						// The focused icon is shifted 4 pixels up, or 4 pixels left in the
						// vertical layout.
						g.drawImage(image, offset, isFocus?anchorY-4:anchorY, Graphics.LEFT | Graphics.TOP);
						offset = offset + itemBreadth + 2;
					} else {
						g.drawImage(image, isFocus?anchorX-4:anchorX, offset, Graphics.LEFT | Graphics.TOP);
						offset = offset + itemLength + 2;
					}
				}
			}
			if (cg != null) {
				cg.setAlpha(255);
			}
		}
		return(visible);
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean state) {
		if ((!visible) && state) {
			pressTime = System.currentTimeMillis();
		} else {
			pressTime = 0;
		}
		visible = state;
		pressed = false;
		focusIndex = -1;
	}

	public void layoutToScreen() {
		layoutItems(GuiMaster.instance.getWidth(), GuiMaster.instance.getHeight());
	}

	/**
	 * Example for orientation 16: icons 32 wide, 3 visible, screen 240 wide give `barWidth` 102
	 * and `anchorX` 138. Vertical example: icons 32 high, 3 visible, screen 320 high give
	 * `itemHeight` 102 and `anchorY` 109.
	 */
	public void layoutItems(int screenWidth, int screenHeight) {
		barPosition = screenWidth - 4;
		barSpacing = GuiMaster.largePlainFont.getHeight();
		int count = 0;

		for (int i = 0; i < items.length; i++) {
			if (items[i].visible) {
				count++;
			}
		}
		switch (orientation) {
		    case 16:
				itemHeight = itemLength ;
				barWidth = (itemBreadth + 2) * count ;
				anchorY = 4;
				anchorX = screenWidth - barWidth;
				int offset = anchorX;
				for (int i = 0; i < items.length; i++) {
					IconSpec item = items[i];
					if (item.visible) {
						// The first icon's hit box reaches half an item height further left.
						int oX = (offset == anchorX) ? offset -  itemHeight / 2 : offset;
						int tolerance = itemHeight / 3;
						item.setBounds(oX, anchorY - tolerance,
									itemBreadth + offset + 4, tolerance + itemHeight);
						offset = offset + itemBreadth + 2;
					}
				}
				break;
			default:
				barWidth = itemBreadth + 4;
				itemHeight = (itemLength + 2) * count;
				anchorY = (screenHeight - itemHeight) / 2;
				anchorX = screenWidth - barWidth;
				int yOffset = anchorY;
				for (int i = 0; i < items.length; i++) {
					IconSpec item = items[i];
					if (item.visible) {
						// Each stacked icon's bounds run to `screenWidth` and to
						// `yOffset+itemLength`.
						item.setBounds (anchorX, yOffset, screenWidth, yOffset + itemLength);
						yOffset = yOffset + itemLength + 2;
					}
				}
		}
	}

	/**
	 * A release outside the bar clears state 2 of the focused item. A release inside with a
	 * focused item calls `selectItem` and returns true. `focusIndex` is kept in both cases.
	 */
	public boolean handlePointerReleased(int x, int y) {
		boolean result = false;
		if (!containsPoint(x,y)) {
			if (focusIndex != -1) {
				items[focusIndex].clear(2);
			}
		} else if (focusIndex != -1) {
			selectItem(items[focusIndex]);
			result = true;
		}
		return result;
	}

	public IconSpec getFocusedItem() {
		return (focusIndex >= 0 && focusIndex < items.length ?
			   items[focusIndex] : null);
	}

	/**
	 * Focus is cleared before the 100 ms check, so an ignored press also drops focus. When no icon
	 * is hit, `pressTime` is zeroed, which ends the ignore window early.
	 */
	public boolean handlePointerPressed(int x,int y) {
		boolean pressOutcome = false;
		if (visible && containsPoint(x, y)) {
			focusIndex = -1;
			// Ignore presses right after the bar was shown
			if ((pressTime != 0) && (System.currentTimeMillis() - pressTime) <= 100) {
				return (pressOutcome);
			}
			for (int i = 0; i < items.length; i++) {
				IconSpec item = items[i];
				if (item.visible && item.hitArea != null
						&& item.hitArea.contains(x, y)) {
					focusIndex = i;
					if (item.isOn()) {
						item.clear(2);
					} else {
						item.set(2);
					}
					InteractionLock.feedback();
					return true;
				}
			}
			pressTime = 0;
		}
		return (pressOutcome);
	}

	@Override
	public String toString() {
		return ("Menu Bar");
	}
}
