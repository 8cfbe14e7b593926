/*
 * Lays out, hit-tests and draws a square menu button in the bottom-left corner. Its side comes
 * from the menu icon or the font, and resize must set the height before handleDown or draw can
 * place it.
 */
package unnamed;

/**
 * The menu button in the bottom left corner of the map screen. A press on it opens the menu and
 * the icon bar.
 */
public class GestureHandler {

	/** Statistics overlay mode for the perspective view; 0 is the plain mode. */
	public int mode;
	/** Overlay page the overlay opens with. */
	public int selection;

	final TrackMapActivity owner;
	private int height, width;

	public GestureHandler(TrackMapActivity owner) {
		this.owner = owner;
	}

	public void resize(int height, int width) {
		this.height = height;
		this.width = width;
	}

	private int size() {
		Image icon = ImageLoader.get("menu.png");
		// Icon height plus 8, so 40 gives 48; without the icon, twice the medium font height, at
		// least 32.
		return icon != null ? icon.getHeight() + 8 : Math.max(2 * GuiMaster.mediumPlainFont.getHeight(), 32);
	}

	/** True when (x, y) hits the button. */
	public boolean handleDown(int x, int y) {
		int s = size();
		return x < s && y > height - s;
	}

	public void draw(Graphics g) {
		int s = size();
		InteractionLock.setArgbColor(g, 0xc0e0e0e0);
		// The background is inset 2 pixels on each side.
		g.fillRoundRect(2, height - s + 2, s - 4, s - 4, 10, 10);
		Image icon = ImageLoader.get("menu.png");
		if (icon != null) {
			g.drawImage(icon, s / 2, height - s / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(0x000000);
			g.setFont(GuiMaster.smallPlainFont);
			g.drawString("Menü", s / 2, height - s / 2 - GuiMaster.smallPlainFont.getHeight() / 2,
					Graphics.HCENTER | Graphics.TOP);
		}
	}
}
