/*
 * A Task whose run saves the element held by the map canvas's edit layer through TrackManager,
 * shows the file name when a file came back, and repaints the canvas.
 */
package unnamed;

import java.io.File;

/**
 * Saves the track of the edit layer ("Speichern" of the edit menu) on its own thread.
 */
public class DownloadTask extends Task {
	private final MapCanvas owner;
	private final MapElement track;

	public DownloadTask(MapCanvas owner, String name) {
		super(name);
		this.owner = owner;
		// taken now: the edit layer lets go of it right after the start
		this.track = owner.getLayer();
	}

	public void run() {
		// Nothing to save when the layer held no element at construction.
		if (track == null) {
			return;
		}
		File file = TrackManager.getInstance().save(track);
		if (file != null) {
			Dialogs.showInfo("Info", "Track gespeichert: " + file.getName());
		}
		owner.requestRepaint();
	}
}
