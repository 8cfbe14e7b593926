/*
 * Plain holder of touch coordinates: the static pair is shared by all instances, while the
 * instance pair belongs to one layer.
 */
package unnamed;

/**
 * Press point of a touch. The static fields hold the last press point on any layer, the instance
 * fields the press point of one layer's current touch.
 */
public class ScreenState {

	public static int lastX, lastY;

	public int startX, startY;

	/** The screen takes touches (always on an Android screen). */
	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}
}
