/*
 * Draws a translucent panel of statistics text with two buttons below it and handles its own
 * press, drag and release. The panel's size follows the text lines and fonts, so layout, isHit,
 * buttonAt and draw all recompute it, and layout and dragAt keep it inside width x height. A press
 * records the panel position and the button under it, a drag moves the panel by the offset from
 * that press, and a release runs an action only on the button that was pressed.
 */
package unnamed;

/**
 * The statistics overlay: a panel over the map with the values of the statistics tracker and two
 * buttons, properties (action 1) and start/stop (action 2), which go to onStatisticAction. The
 * panel can be dragged; collapsed it shows the buttons only.
 */
public abstract class MapOverlay {

	/**
	 * Layer asked for repaints.
	 */
	final BaseLayer layer;
	/**
	 * active gates periodic repaints, shown gates drawing and hits, and collapsed drops the text
	 * lines.
	 */
	private boolean active, shown = true, collapsed;
	private int mode, selection;
	private int height, width;
	private int left = 4, top = 40;
	/**
	 * Press point and panel position at the press; drags are measured from these.
	 */
	private int pressX, pressY, pressLeft, pressTop;
	private int pressedButton;
	private final IconSpec[] buttons = {
			new IconSpec(1, "e_prop.png", "Werte", 0),
			new IconSpec(2, "statistic_start.png", "Start/Stop", 0) };

	public MapOverlay(BaseLayer layer) {
		this.layer = layer;
	}

	public abstract int onStatisticAction(int index);

	/** Periodic redraw hook: repaints while the overlay is shown. */
	public void refreshIfReady() {
		// Depends on active only, not on shown.
		if (active)
			layer.requestRepaint();
	}

	public TrackManager getTracker() {
		return TrackManager.getInstance();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSelection(int selection) {
		this.selection = selection;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void show() {
		shown = true;
		collapsed = false;
	}

	public void hide() {
		shown = false;
	}

	public void collapse() {
		collapsed = true;
	}

	public void expand() {
		collapsed = false;
	}

	public void layout(int height, int width) {
		this.height = height;
		this.width = width;
		// Clamped to the right and bottom edges first, then to 0, so a panel taller than the area
		// sticks to the top.
		left = Math.max(0, Math.min(left, width - panelWidth()));
		top = Math.max(0, Math.min(top, height - panelHeight()));
	}

	private String[] lines() {
		// No lines, so the panel height is just the button row and margins.
		if (collapsed)
			return new String[0];
		String text = getTracker().getStatisticText();
		// A non-zero mode adds a "Modus n" line before the statistics.
		return (mode == 0 ? text : "Modus " + mode + "\n" + text).split("\n");
	}

	private int buttonSize() {
		// Twice the medium font height, at least 32 pixels.
		return Math.max(2 * GuiMaster.mediumPlainFont.getHeight(), 32);
	}

	private int panelWidth() {
		// Twelve times the width of a sample label, capped at the area width.
		return Math.min(width, 12 * GuiMaster.smallPlainFont.stringWidth("Mittl. Geschw."));
	}

	private int panelHeight() {
		// Five lines of 14 px with 32 px buttons give 70 + 32 + 8 = 110.
		return lines().length * GuiMaster.smallPlainFont.getHeight() + buttonSize() + 8;
	}

	public boolean isHit(int x, int y) {
		return shown && x >= left && x < left + panelWidth() && y >= top && y < top + panelHeight();
	}

	private int buttonAt(int x, int y) {
		int size = buttonSize();
		// The button row ends 4 pixels above the panel bottom, which puts it at top + 4 + lines *
		// font height, the same row draw uses. Buttons start at left + 4 with 4-pixel gaps: left 4
		// and size 32 give button 1 at x 8..39 and button 2 at 44..75.
		int by = top + panelHeight() - size - 4;
		if (y < by || y >= by + size)
			return 0;
		for (int i = 0; i < buttons.length; i++) {
			int bx = left + 4 + i * (size + 4);
			if (x >= bx && x < bx + size)
				return buttons[i].action;
		}
		return 0;
	}

	public void pressAt(int x, int y) {
		pressX = x;
		pressY = y;
		pressLeft = left;
		pressTop = top;
		// 0 when the press is not on a button.
		pressedButton = buttonAt(x, y);
	}

	/** Drags the panel. */
	public void dragAt(int x, int y) {
		// The panel follows the finger even when the press began on a button.
		left = Math.max(0, Math.min(pressLeft + x - pressX, width - panelWidth()));
		top = Math.max(0, Math.min(pressTop + y - pressY, height - panelHeight()));
		layer.requestRepaint();
	}

	/** A release on the button pressed runs its action; true when the release hit the panel. */
	public boolean releaseAt(int x, int y) {
		int button = buttonAt(x, y);
		// The action runs only when the release lands on the same button the press did.
		if (button != 0 && button == pressedButton)
			onStatisticAction(button);
		pressedButton = 0;
		// The result is the release's hit on the panel, whether or not an action ran.
		return isHit(x, y);
	}

	public void draw(Graphics g) {
		if (!shown)
			return;
		String[] lines = lines();
		int w = panelWidth();
		// Light grey at alpha 0xc0, so the map shows through.
		InteractionLock.setArgbColor(g, 0xc0e0e0e0);
		g.fillRoundRect(left, top, w, panelHeight(), 10, 10);
		g.setColor(0x000000);
		g.setFont(GuiMaster.smallPlainFont);
		int y = top + 4;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], left + 4, y, Graphics.LEFT | Graphics.TOP);
			y += GuiMaster.smallPlainFont.getHeight();
		}
		int size = buttonSize();
		// y now lies just below the last text line, which is the row buttonAt tests.
		for (int i = 0; i < buttons.length; i++) {
			int bx = left + 4 + i * (size + 4);
			// A missing icon falls back to an outlined square with the label.
			Image icon = ImageLoader.get(buttons[i].iconName);
			if (icon != null)
				g.drawImage(icon, bx + size / 2, y + size / 2, Graphics.HCENTER | Graphics.VCENTER);
			else {
				g.drawRect(bx, y, size - 1, size - 1);
				g.drawString(buttons[i].label, bx + size / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}
}
