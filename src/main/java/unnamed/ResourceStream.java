/*
 * Archive entry stream that only records its three constructor values; reading is inherited
 * unchanged from ArchiveEntryStream.
 */
package unnamed;

/**
 * Entry stream of a map whose tiles come from a resource source (source types 1, 3 and 4). It
 * reads like any archive entry; kind, parameter and index name the source.
 */
public class ResourceStream extends ArchiveEntryStream {
	final int kind;
	final Object param;
	final int index;

	public ResourceStream(int kind, Object param, int index) {
		this.kind = kind;
		this.param = param;
		this.index = index;
	}
}
