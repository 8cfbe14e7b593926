/*
 * Shows an info dialog with the given title and TrackManager's current statistics text; the
 * overlay and layer are only kept as package-visible fields.
 */
package fendelor.statistic.gui;

import unnamed.BaseLayer;
import unnamed.Dialogs;
import unnamed.MapOverlay;
import unnamed.TrackManager;

/**
 * The "Statistik-Werte" dialog: the statistics of the recording.
 */
public class StatisticProperty {
	private final String title;
	final MapOverlay overlay;
	final BaseLayer layer;

	public StatisticProperty(String title, MapOverlay overlay, BaseLayer layer) {
		this.title = title;
		this.overlay = overlay;
		this.layer = layer;
	}

	/** Shows the current values. */
	public void show() {
		Dialogs.showInfo(title, TrackManager.getInstance().getStatisticText());
	}
}
