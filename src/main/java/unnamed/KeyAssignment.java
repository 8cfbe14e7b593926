/*
 * Maps key codes to function numbers in a Hashtable; lookup turns a missing entry into 0.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Key remapping kept in the registry as "KeyAssign": key code to function number.
 */
public class KeyAssignment {

	private final Hashtable<Integer, Integer> functions = new Hashtable<>();

	/** The function of the key, 0 when the key is unassigned. */
	public int lookup(int keyCode) {
		Integer f = functions.get(keyCode);
		return f == null ? 0 : f;
	}
}
