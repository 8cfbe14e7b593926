/*
 * Checked exception whose second constructor puts arg in place of every "@" in the message; a null
 * arg keeps the message unchanged.
 */
package unnamed;

/**
 * A failed profile or file operation. The "@" in the message is replaced by the argument.
 */
public class ProfileException extends Exception {

	public ProfileException(String message) {
		super(message);
	}

	public ProfileException(String message, String arg) {
		super(arg == null ? message : message.replace("@", arg));
	}
}
