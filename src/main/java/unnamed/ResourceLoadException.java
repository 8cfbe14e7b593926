/*
 * Unchecked exception carrying only a message, such as the URL and HTTP status.
 */
package unnamed;

/** A resource could not be fetched from the tile server. Unchecked, so it passes through open. */
public class ResourceLoadException extends RuntimeException {

	public ResourceLoadException(String message) {
		super(message);
	}
}
