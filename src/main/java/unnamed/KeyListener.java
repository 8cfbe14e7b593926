/*
 * Interface through which the map side reports to the GUI layer: status lines, position, satellite
 * display, level menu selection, scale, the floating menu and the map that was opened.
 */
package unnamed;

/**
 * Host of the map layer: the GUI layer that shows what the map reports (status lines, satellites,
 * scale, level, the floating menu) and is told when a map was opened.
 */
public interface KeyListener {

	/** Shows or hides the floating menu (Speichern / Zurück) of the download area or track edit. */
	void setFloatingMenu(boolean visible);

	/** Sets status line index (0 or 1); null clears it. */
	void showLine(String text, int index);

	void setPosition(Position position);

	void setShowSatellites(boolean active);

	boolean isShowingSatellites();

	/** Selects the level entry of the level menu. */
	void selectMenu(int index);

	/** The map controller opened a map; ignoreState is set on a reload. */
	void setMapState(MapController onScreen, boolean ignoreState);

	void setScale(int scale);
}
