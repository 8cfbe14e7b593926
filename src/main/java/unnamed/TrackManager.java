/*
 * Keeps one shared TrackManager that the menu actions call. It starts and resumes recordings
 * through the Engine, and opens, edits, saves and closes .trk tracks shown as map overlays. It
 * also counts statistics from the fixes passed to addFix. openedTrack and openedFile change
 * together, and they decide which overlay shows after an edit or a close. Statistics have two
 * phases: a running run adds to the values, a first stop pauses it and a second stop clears the
 * values, while canReset starts a new run when there is nothing to clear.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import fendelor.apps.navBrowser.NavBrowser;
import fendelor.gui.FileDialog;

/**
 * The track menu actions, the .trk files in the data folder and the statistics of the recording.
 * A .trk file is plain text: one point a line, "latitude longitude altitude" in decimal degrees and
 * metres; lines starting with '#' are comments.
 */
public class TrackManager {
	private static TrackManager instance;

	/** The track opened from a file, null when none. */
	MapElement openedTrack;
	File openedFile;

	private long startTime, lastTime;
	private double distance;
	private float maxSpeed;
	private float minAlt = Float.NaN, maxAlt = Float.NaN;
	private int fixes;
	private boolean running;
	private Position last;

	/**
	 * Created on first use. clear drops the instance, so the next call starts with no opened track
	 * and empty statistics.
	 */
	public static synchronized TrackManager getInstance() {
		if (instance == null)
			instance = new TrackManager();
		return instance;
	}

	/**
	 * Forgets the opened track and the statistics, as a new process would; the menu offers
	 * Track öffnen again.
	 */
	public static synchronized void clear() {
		instance = null;
		TrackMapActivity.setTrackFileState(true);
	}

	/**
	 * Stops a running statistics run, keeping its values; on a stopped run it clears the values
	 * (the reset after the question).
	 */
	public synchronized void stop() {
		if (running) {
			running = false;
			return;
		}
		// Reached only when not running. The values return to those of a fresh instance, with NaN
		// altitudes so that the next first fix sets both.
		startTime = lastTime = 0L;
		distance = 0.0;
		maxSpeed = 0F;
		minAlt = maxAlt = Float.NaN;
		fixes = 0;
		last = null;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * True when a stopped run holds values that a reset would clear; with none, a new run starts.
	 */
	public synchronized boolean canReset() {
		// When there are no values, calling this starts a run as a side effect.
		if (startTime != 0L)
			return true;
		startStatistics();
		return false;
	}

	/** Brings the run's duration up to now. */
	public synchronized void refresh() {
		if (running)
			lastTime = System.currentTimeMillis();
	}

	/** Menu "Start Track": a new, empty recording. */
	public void startTrack() {
		Engine engine = AppRegistry.getInstance().getEngine();
		// Empties the engine's route and clears its file before starting, so start begins with no
		// points and no file.
		if (engine.route != null)
			engine.route.clear();
		engine.file = null;
		engine.start();
	}

	/** Menu "Track fortsetzen": continues the current recording, or the newest .trk file. */
	public void resumeTrack() {
		Engine engine = AppRegistry.getInstance().getEngine();
		// A .trk file is loaded only when there is nothing to continue, choosing the newest by
		// modification time; a failed load leaves the route null.
		if (engine.route == null || engine.route.getPointCount() == 0) {
			File newest = null;
			File[] files = NavBrowser.dataFolder().listFiles();
			// listFiles returns null when the folder cannot be listed, and the loop then treats it
			// as empty.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().endsWith(".trk")
						&& (newest == null || files[i].lastModified() > newest.lastModified()))
					newest = files[i];
			}
			if (newest != null) {
				engine.route = load(newest);
				engine.file = newest;
			}
		}
		engine.start();
	}

	/** Menu "Track öffnen": picks a .trk file with the file browser and shows it; Zurück returns to the map. */
	public void openTrack() {
		// The browser starts at the data folder, given as a file: URL ending with '/'.
		new FileDialog("Track öffnen", "file://" + NavBrowser.dataFolder().getAbsolutePath() + "/", 1,
				new String[] { ".trk" }, null) {
			@Override
			public void onBack() {
				GuiMaster.showCanvas();
			}

			@Override
			public void onFileChosen(String path) {
				// The chooser may return a file: URI or a plain path; URI.create handles the URI
				// form, decoding escapes such as %20 for a space.
				File f = path.startsWith("file:") ? new File(java.net.URI.create(path)) : new File(path);
				MapElement track = load(f);
				// A file that fails to load changes nothing, but the map is still shown again.
				if (track != null) {
					openedTrack = track;
					openedFile = f;
					NavBrowser.instance.gui.mapState.addOverlay(track);
					TrackMapActivity.setTrackFileState(false);
				}
				GuiMaster.showCanvas();
			}
		}.show();
	}

	/** Menu "Schließe Track": the opened track leaves the map; a recording shows again. */
	public void closeTrack() {
		openedTrack = null;
		openedFile = null;
		Engine engine = AppRegistry.getInstance().getEngine();
		// The recording's route comes back as the overlay only while recording; otherwise the
		// overlay is cleared.
		NavBrowser.instance.gui.mapState.addOverlay(engine.recording ? engine.route : null);
	}

	/** Menu "Track zeichnen": a new track edited on the map; Speichern saves it. */
	public void drawTrack() {
		edit(new MapElement(false));
	}

	/** Menu "Edit Track": the opened track edited on the map. */
	public void editTrack() {
		// Without an opened track this behaves like drawTrack.
		edit(openedTrack != null ? openedTrack : new MapElement(false));
	}

	private void edit(MapElement track) {
		TrackMapActivity gui = NavBrowser.instance.gui;
		// The route overlay leaves the track to the edit layer meanwhile.
		gui.mapState.addOverlay(null);
		gui.mapState.setOverlay(track);
		gui.setFloatingMenu(true);
	}

	/**
	 * Saves the track, into the given file or a new "track_yyyyMMdd_HHmmss.trk" in the data folder.
	 * Returns the file, or null when writing failed (logged).
	 */
	public File save(MapElement track, File file) {
		// The file name uses local time to the second.
		if (file == null)
			file = new File(NavBrowser.dataFolder(), "track_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".trk");
		// try-with-resources closes the writer even when a write fails, before the catch returns
		// null.
		try (Writer w = new FileWriter(file)) {
			w.write("# track, " + track.getPointCount() + " points: latitude longitude altitude\n");
			for (int i = 0; i < track.getPointCount(); i++) {
				TrackPoint p = track.getPoint(i);
				// String concatenation writes numbers with '.' whatever the locale, which is the
				// form Float.parseFloat reads back in load.
				w.write(p.lat + " " + p.lon + " " + p.alt + "\n");
			}
			return file;
		} catch (IOException e) {
			ErrorLog.log("0094 Save track failed!", e);
			return null;
		}
	}

	/** Saves an edited track: into the opened file when it is the opened track; it is the opened one then. */
	public synchronized File save(MapElement track) {
		// Only the opened track is written back to its own file; any other track goes to a new
		// file.
		File file = save(track, track == openedTrack ? openedFile : null);
		if (file != null) {
			openedTrack = track;
			openedFile = file;
		}
		return file;
	}

	/**
	 * The floating menu ends the edit: after Speichern the track stays on the map as the opened one;
	 * Zurück drops the changes (the opened track is read again from its file).
	 */
	public synchronized void endEdit(boolean saved) {
		TrackMapActivity gui = NavBrowser.instance.gui;
		// The edited track must be read from the layer before setOverlay(null) clears it.
		MapElement track = gui.mapState.getLayer();
		gui.mapState.setOverlay(null);
		if (saved)
			openedTrack = track;
		else if (openedFile != null)
			openedTrack = load(openedFile);
		if (openedTrack != null)
			TrackMapActivity.setTrackFileState(false);
		Engine engine = AppRegistry.getInstance().getEngine();
		// The overlay is the opened track, else the recording while it records, else none.
		gui.mapState.addOverlay(openedTrack != null ? openedTrack : engine.recording ? engine.route : null);
		gui.setFloatingMenu(false);
	}

	/**
	 * Reads a .trk file; null when it cannot be read (logged).
	 */
	public MapElement load(File file) {
		MapElement track = new MapElement(false);
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				// Lines are trimmed before the checks, so indented comment lines are skipped as
				// well.
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				// Fields are split on any run of whitespace, and a missing altitude reads as 0.
				String[] v = line.split("\\s+");
				track.addPoint(new TrackPoint(Float.parseFloat(v[0]), Float.parseFloat(v[1]),
						v.length > 2 ? Float.parseFloat(v[2]) : 0F));
			}
			return track;
		} catch (IOException | RuntimeException e) {
			ErrorLog.log("0095 Load track failed!", e);
			return null;
		}
	}

	/** A recording or the overlay starts them: the statistics run from now on, after the values so far. */
	synchronized void startStatistics() {
		// The first start time is kept, so a resumed run's duration covers the earlier running
		// time and the pause.
		if (startTime == 0L)
			startTime = System.currentTimeMillis();
		running = true;
		// The engine hands the fixes on, also without a recording.
		EventSource.instance.addListener(AppRegistry.getInstance().getEngine());
	}

	/** Counts one fix. */
	synchronized void addFix(GpsFix fix) {
		if (!running)
			return;
		Position p = fix.getPosition();
		lastTime = System.currentTimeMillis();
		// Each fix adds the distance from the previous fix; the first fix only sets last.
		if (last != null)
			distance += last.distanceTo(p);
		last = p;
		fixes++;
		if (fix.getSpeed() > maxSpeed)
			maxSpeed = fix.getSpeed();
		// The negated comparisons are true while minAlt and maxAlt are NaN, so the first fix sets
		// both extremes.
		if (!(p.alt >= minAlt))
			minAlt = p.alt;
		if (!(p.alt <= maxAlt))
			maxAlt = p.alt;
	}

	/**
	 * The "Statistik-Werte": duration, distance, points, speeds and altitudes.
	 */
	public synchronized String getStatisticText() {
		// Duration is lastTime - startTime, so it grows only with fixes and refresh. Math.max
		// keeps it at 0 while lastTime is still 0 after a start.
		long secs = startTime == 0L ? 0L : (Math.max(lastTime, startTime) - startTime) / 1000L;
		// Hours are not wrapped, so 3725 s shows as 1:02:05. Locale.ROOT keeps '.' as the decimal
		// sign.
		String text = "Dauer: " + String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60)
				+ "\nStrecke: " + String.format(java.util.Locale.ROOT, "%.2f km", distance / 1000.0)
				+ "\nPunkte: " + fixes
				+ "\nMax. Geschw.: " + String.format(java.util.Locale.ROOT, "%.1f km/h", maxSpeed * 3.6F)
				+ "\nMittl. Geschw.: " + String.format(java.util.Locale.ROOT, "%.1f km/h",
						secs > 0 ? distance / secs * 3.6 : 0.0);
		// Altitudes show only once a fix has replaced the NaN starting values.
		if (fixes > 0)
			text += "\nHöhe: " + Math.round(minAlt) + " - " + Math.round(maxAlt) + " m";
		return text;
	}
}
