/*
 * Callback interface for map element events and partial-load progress.
 */
package unnamed;

/**
 * Told about map events (1: a map element was shown, 2: it was removed) and the progress of a
 * partial map load.
 */
public interface MapListener {

	void onEvent(int event, Object data);

	/** 1..99 while loading; 0 or 100 when the map is ready. */
	void onMapLoadProgress(int progress);
}
