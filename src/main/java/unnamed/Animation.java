/*
 * A timer task that the constructor schedules on the owner's timer at once. Each run, on the timer
 * thread, sends the key to the map canvas again and asks for a repaint.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Repeats a held key on the map canvas: the first repeat after the given delay, then one every
 * interval.
 */
public class Animation extends TimerTask {
	private final MapCanvas owner;
	private final int key;
	/** True once the key was repeated. */
	public boolean fired;

	public Animation(MapCanvas owner, int key, int firstDelay, int interval) {
		this.owner = owner;
		this.key = key;
		owner.timer.schedule(this, firstDelay, interval);
	}

	public void run() {
		// Set before the key is sent, so it is already true while onKeyDown runs.
		fired = true;
		owner.onKeyDown(key);
		owner.requestRepaint();
	}
}
