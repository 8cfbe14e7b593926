/*
 * Keeps the map's own bytes as an ArchiveEntryStream; the array is stored as given, not copied.
 */
package unnamed;

/**
 * Entry stream of a map whose tiles come from the map's own data (source types 0 and 5).
 */
public class StreamSource extends ArchiveEntryStream {
	final byte[] data;

	public StreamSource(byte[] data) {
		this.data = data;
	}
}
