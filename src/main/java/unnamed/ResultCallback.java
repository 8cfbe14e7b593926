/*
 * Callback taking a selection flag, a selection object and a mode, and returning a boolean.
 */
package unnamed;

public interface ResultCallback {

	boolean onResult(boolean selected, Object selection, int mode);
}
