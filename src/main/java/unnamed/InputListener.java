/*
 * Callback for the GPS event source, handed the source and a GpsFix.
 */
package unnamed;

/**
 * Receives the events of the GPS event source: type 1 a fix, 2 fix lost, 3 GPS stopped.
 */
public interface InputListener {
	void onInputEvent(EventSource source, GpsFix fix);
}
