/*
 * Test harness that drives the real app under Robolectric. start copies a data folder, builds
 * MainActivity and waits for the map. play splits a script into steps, and step dispatches them as
 * touch, key and location events to the app's view. idle advances both real time and the main
 * looper's clock in 10 ms slices, drawing the view whenever it is dirty. start must come first,
 * since every step uses view and activity; stop ends the activity.
 */
package fendelor.apps.navBrowser;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app as a user would: copies a data folder into the app's, starts MainActivity and
 * plays user actions (script steps) on its view. Used by the start (AppRun) and the job tests,
 * which run with @Config(qualifiers = "w480dp-h800dp-mdpi") and NATIVE graphics.
 *
 * Steps: wait MS, tap X Y, down X Y, move X Y, up X Y, drag X1 Y1 X2 Y2 [STEPS], hold X Y MS,
 * pinch X1 Y1 X2 Y2 X3 Y3 X4 Y4 (two fingers from 1,2 to 3,4), key NAME|CODE (Android key names
 * without KEYCODE_, e.g. DPAD_UP), fix LAT LON [ALT [SATS]], nofix, shot FILE.png.
 */
public class AppDriver {

	public MainActivity activity;
	public View view;
	public File data;
	/**
	 * Kept so stop can drive the activity through its remaining lifecycle.
	 */
	ActivityController<MainActivity> controller;

	/** Copies the folder (if it exists) into the app's data folder and starts the app; waits for the map. */
	public AppDriver start(String dataFolder) throws Exception {
		ShadowLog.stream = System.out;
		// Threads alive before the app starts; settle ignores them.
		baseline = Thread.getAllStackTraces().keySet();
		Application app = RuntimeEnvironment.getApplication();
		data = app.getExternalFilesDir(null);
		// A missing folder copies nothing; existing files are replaced.
		copy(Paths.get(dataFolder), data.toPath());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		// The content frame's first child is the app's view: every touch goes to it, and screen
		// and idle draw it.
		view = ((android.view.ViewGroup) view).getChildAt(0);
		// the logo screen, then the map screen; a map set in the folder opens in the background
		idle(1500);
		// Up to 150 polls of 100 ms, that is 15 s, and only while RouteObject.findByType(3)
		// returns something and the map is not yet ready.
		for (int i = 0; i < 150 && unnamed.RouteObject.findByType(3).length > 0
				&& !(NavBrowser.instance != null && NavBrowser.instance.map != null && NavBrowser.instance.map.isReady()); i++)
			idle(100);
		idle(1500);
		return this;
	}

	/** Plays steps separated by ';' or new lines; '#' starts a comment line. */
	public AppDriver play(String script) throws Exception {
		// Lines are trimmed before the comment check, so an indented '#' line is skipped too;
		// tokens split on runs of whitespace.
		for (String line : script.split("[;\n]")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			step(line.split("\\s+"));
		}
		return this;
	}

	/** Ends the app as leaving it does, so a later start builds a new one. */
	public void stop() {
		activity.finish();
		// Lifecycle calls in Android's order: pause before stop before destroy.
		controller.pause().stop().destroy();
	}

	/** The screen as drawn now. */
	public Bitmap screen() {
		Bitmap b = frame();
		view.draw(new Canvas(b));
		return b;
	}

	java.util.Set<Thread> baseline;

	/**
	 * Waits (at most 3 s) until no thread the app started is running, so that the background work
	 * a wait step waits for ends before the next step, however loaded the machine is.
	 */
	void settle() throws InterruptedException {
		// At most 300 rounds of 10 ms. It ends early after three quiet rounds in a row, so a
		// single idle gap between jobs is not taken for the end.
		for (int i = 0, quiet = 0; i < 300 && quiet < 3; i++) {
			boolean busy = false;
			// Busy means a new thread in RUNNABLE state, other than this one and the render
			// thread.
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= t != Thread.currentThread() && !baseline.contains(t) && t.getState() == Thread.State.RUNNABLE
						&& !t.getName().equals("RenderThread");
			quiet = busy ? 0 : quiet + 1;
			idle(10);
		}
	}

	void step(String[] a) throws Exception {
		switch (a[0]) {
		// Only wait settles background threads; the other steps only idle.
		case "wait": idle(Long.parseLong(a[1])); settle(); break;
		case "tap": touch(MotionEvent.ACTION_DOWN, i(a[1]), i(a[2])); idle(50); touch(MotionEvent.ACTION_UP, i(a[1]), i(a[2])); idle(300); break;
		case "down": touch(MotionEvent.ACTION_DOWN, i(a[1]), i(a[2])); idle(50); break;
		case "move": touch(MotionEvent.ACTION_MOVE, i(a[1]), i(a[2])); idle(50); break;
		case "up": touch(MotionEvent.ACTION_UP, i(a[1]), i(a[2])); idle(300); break;
		case "hold": touch(MotionEvent.ACTION_DOWN, i(a[1]), i(a[2])); idle(Long.parseLong(a[3])); touch(MotionEvent.ACTION_UP, i(a[1]), i(a[2])); idle(300); break;
		case "drag": {
			// Moves advance in n equal integer steps, default 10: 0 to 100 with n 4 sends 25, 50,
			// 75, 100.
			int x1 = i(a[1]), y1 = i(a[2]), x2 = i(a[3]), y2 = i(a[4]), n = a.length > 5 ? i(a[5]) : 10;
			touch(MotionEvent.ACTION_DOWN, x1, y1);
			for (int k = 1; k <= n; k++) {
				idle(30);
				touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k / n, y1 + (y2 - y1) * k / n);
			}
			idle(30);
			touch(MotionEvent.ACTION_UP, x2, y2);
			idle(300);
			break;
		}
		case "pinch": pinch(i(a[1]), i(a[2]), i(a[3]), i(a[4]), i(a[5]), i(a[6]), i(a[7]), i(a[8])); break;
		case "key": {
			// A plain number is taken as the key code itself; anything else gets the KEYCODE_
			// prefix.
			int code = a[1].matches("\\d+") ? i(a[1]) : KeyEvent.keyCodeFromString("KEYCODE_" + a[1]);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			idle(100);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			idle(300);
			break;
		}
		case "fix": {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(Double.parseDouble(a[1]));
			l.setLongitude(Double.parseDouble(a[2]));
			// Defaults: altitude 500 m, 8 satellites in the extras, accuracy 5 m.
			l.setAltitude(a.length > 3 ? Double.parseDouble(a[3]) : 500);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			android.os.Bundle extras = new android.os.Bundle();
			extras.putInt("satellites", a.length > 4 ? i(a[4]) : 8);
			l.setExtras(extras);
			LocationManager lm = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
			shadowOf(lm).simulateLocation(l);
			idle(500);
			break;
		}
		case "nofix": {
			LocationManager lm = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
			// Switches the GPS provider off instead of sending a position.
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			idle(500);
			break;
		}
		case "shot": shot(a[1]); break;
		default: throw new IllegalArgumentException("unknown step " + a[0]);
		}
	}

	/**
	 * Sends ten two-pointer events: the second finger goes down at k 0, then come eight moves,
	 * then the second finger goes up at k 9 with j held at 8, so it lifts at its end point. The
	 * first finger goes down before these events and up after them, through touch.
	 */
	void pinch(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[0].id = 0;
		pp[1].id = 1;
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		int n = 8;
		for (int k = 0; k <= n + 1; k++) {
			int j = Math.min(k, n);
			MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			pc[0].x = x1 + (x3 - x1) * j / n;
			pc[0].y = y1 + (y3 - y1) * j / n;
			pc[1].x = x2 + (x4 - x2) * j / n;
			pc[1].y = y2 + (y4 - y2) * j / n;
			// Pointer index 1 is shifted into the action, so the down and up events refer to the
			// second finger.
			int action = k == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: k == n + 1 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			idle(30);
		}
		touch(MotionEvent.ACTION_UP, x3, y3);
		idle(300);
	}

	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Lets ms pass: the main looper runs what is due, background threads and timers run meanwhile,
	 * and an invalidated view is drawn, as the screen's refresh would.
	 */
	public void idle(long ms) throws InterruptedException {
		// Time is rounded up to 10 ms slices, so 15 ms runs 20; the real sleep lets app threads
		// run, and idleFor advances the looper's clock.
		for (long done = 0; done < ms; done += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Draws into the offscreen frame, as the display refresh would.
			if (view.isDirty())
				view.draw(new Canvas(frame()));
		}
	}

	Bitmap frame;

	Bitmap frame() {
		// Reused while the view's size holds; the minimum of 1 is needed because createBitmap
		// rejects a zero size, as before layout.
		if (frame == null || frame.getWidth() != view.getWidth() || frame.getHeight() != view.getHeight())
			frame = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		return frame;
	}

	void shot(String name) throws Exception {
		Bitmap b = screen();
		// Folder from the system property screens, default target/screens.
		File dir = new File(System.getProperty("screens", "target/screens"));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + new File(dir, name));
	}

	static int i(String s) {
		return Integer.parseInt(s);
	}

	static void copy(Path from, Path to) throws Exception {
		if (!Files.isDirectory(from))
			return;
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				// The walk starts with from itself, whose relative path is empty, so q is to;
				// resolving the string keeps q in to's file system.
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(q);
				else
					Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
