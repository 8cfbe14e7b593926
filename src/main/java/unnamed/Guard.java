/*
 * Combines the keep-rotation setting with the orientation tracker's state, so rotation is kept
 * only when both hold.
 */
package unnamed;

/**
 * Says whether the map rotation is kept when the screen orientation changes: only while the
 * orientation tracker is active.
 */
public class Guard {

	public static boolean check(boolean keepRotation) {
		return keepRotation && OrientationTracker.isActive();
	}
}
