/*
 * Gives a Runnable a name, which start also uses as the name of the new thread.
 */
package unnamed;

/**
 * A named piece of map work, run on the caller's thread with run() or on its own thread with
 * start().
 */
public abstract class Task implements Runnable {
	protected final String name;

	protected Task(String name) {
		this.name = name;
	}

	public void start() {
		new Thread(this, name).start();
	}
}
