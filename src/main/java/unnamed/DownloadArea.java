/*
 * Interface of the tile-preload rectangle: a caller opens it, hands pointer presses and releases
 * on to it to move a corner, and reads the two corner positions.
 */
package unnamed;

/**
 * A rectangle on the map whose tiles are to be preloaded. Its corners are dragged by pressing
 * near one and releasing where it should go.
 */
public interface DownloadArea {
	/** Opens the area around the displayed part of the map, or closes it. */
	void setOpen(boolean open);

	/** True while the open area is larger than the server allows (50x50 km). */
	boolean isTooLarge();

	boolean isVisible();

	/** Upper left and lower right corner. */
	Position getStart();

	Position getEnd();

	/**
	 * Display coordinates; picks the corner to move, if one lies near enough.
	 */
	void pressAt(int x, int y);

	/** True from a press that took a corner until its release: the map does not move meanwhile. */
	boolean isGrabbed();

	/** True when the release moved a corner. */
	boolean releaseAt(int x, int y);

	void draw(Graphics g);

	void setScale(int zoom);
}
