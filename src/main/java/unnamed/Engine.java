/*
 * Records GPS fixes into one MapElement route. start makes the route if needed, turns on the
 * statistics and the GPS link, and shows the route as an overlay; onInputEvent appends each new
 * valid fix while recording; stop saves the route. The file returned by a save is kept and passed
 * to the next save until an empty route starts a new track.
 */
package unnamed;

import fendelor.apps.navBrowser.NavBrowser;

/**
 * Track recording: while started, every GPS fix is appended to the route and shown by the map's
 * route overlay. stop saves the route as a .trk file. Every fix goes to the statistics, which count
 * it while they run.
 */
public class Engine implements InputListener {
	MapElement route;
	/** The .trk file the route belongs to, null until it is saved first. */
	java.io.File file;
	boolean recording;

	/** May be null before the first recording. */
	public MapElement getRoute() {
		return route;
	}

	public void start() {
		if (route == null)
			route = new MapElement(false);
		// An empty route is a new track: stop saves it into a new file.
		if (route.getPointCount() == 0)
			file = null;
		recording = true;
		// the statistics start and register this engine for the fixes
		TrackManager.getInstance().startStatistics();
		// The recording needs the fixes: the GPS link is switched on.
		AppRegistry.getInstance().connectGps();
		TrackMapActivity gui = NavBrowser.instance.gui;
		gui.setRecordingState(false);
		if (gui.mapState != null)
			gui.mapState.addOverlay(route);
	}

	public void stop() {
		if (!recording)
			return;
		recording = false;
		// A route without points is not saved, and the file stays as it was.
		if (route.getPointCount() > 0)
			file = TrackManager.getInstance().save(route, file);
		NavBrowser.instance.gui.setRecordingState(true);
	}

	/** The fix handed on last: EventSource.requestUpdate hands it out again (e.g. when a map opens). */
	private GpsFix recorded;

	@Override
	public void onInputEvent(EventSource source, GpsFix fix) {
		// Type 1 is a fix; the identity check skips the same fix object handed out again by
		// EventSource.requestUpdate, and null fixes and invalid positions are dropped.
		if (source.getEventType() != 1 || fix == null || fix == recorded || !fix.getPosition().isValid())
			return;
		recorded = fix;
		// Counted once, while the statistics run, whether or not a track records.
		TrackManager.getInstance().addFix(fix);
		if (!recording)
			return;
		Position p = fix.getPosition();
		route.addPoint(new TrackPoint(p.lat, p.lon, p.alt));
		MapController map = NavBrowser.instance.gui.mapState;
		// An opened track keeps the route overlay; the recording shows again when it is closed.
		if (map != null && TrackManager.getInstance().openedTrack == null)
			map.addOverlay(route);
	}
}
