/*
 * Gives the current wall-clock time in milliseconds, used to time animations.
 */
package unnamed;

/** The time source of the animations. */
public class Clock {

	public static long currentTime() {
		return System.currentTimeMillis();
	}
}
