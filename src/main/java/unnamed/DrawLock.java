/*
 * A re-entrant owner lock: lock waits for another owner to let go, canDraw takes it only when it
 * is free, and unlock releases it after as many unlocks as takes.
 */
package unnamed;

/**
 * Lock shared by tile loading and drawing: the tile swap holds it, so a draw never sees half
 * replaced tiles. It is re-entrant for its owner, and unlock by a non-owner does nothing.
 */
public class DrawLock {
	private Object owner;
	private int count;

	public DrawLock() {
	}

	/** Waits until the lock is free, then takes it for owner. */
	public synchronized void lock(Object owner) {
		while (this.owner != null && this.owner != owner) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupted wait returns without the lock and keeps the interrupt flag set.
				Thread.currentThread().interrupt();
				return;
			}
		}
		this.owner = owner;
		count++;
	}

	public synchronized void unlock(Object owner) {
		if (this.owner == owner && owner != null && --count <= 0) {
			this.owner = null;
			count = 0;
			// Wakes every thread waiting in lock.
			notifyAll();
		}
	}

	/** Takes the lock for g when it is free; false while tiles are being swapped. */
	public synchronized boolean canDraw(Graphics g) {
		if (owner == null || owner == g) {
			owner = g;
			count++;
			return true;
		}
		return false;
	}
}
