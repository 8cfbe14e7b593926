/*
 * Feeds synthetic fixes on a straight course into OrientationTracker's static state, then asks
 * which rotation each state chooses from a given starting rotation. lat and lon are static and
 * carry over, so each drive continues from where the last one ended, and setEnabled must come
 * before the first drive.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import fendelor.apps.navBrowser.MidpTestRunner;

/**
 * The "map rotation" rule: state 0 keeps north up, state 1 turns between north and south, state 2
 * to the quarter nearest the heading, each with 10 degrees of hysteresis around the boundaries.
 */
@RunWith(MidpTestRunner.class)
public class OrientationTrackerTest {

	static float lat = 48f, lon = 11f;

	/** Drives 50 m steps on a straight course until the stable heading has followed it. */
	static void drive(int heading) {
		OrientationTracker.setRotation(0);
		OrientationTracker.setState(0);
		double r = Math.toRadians(heading);
		for (int i = 0; i < 25; i++) {
			// About 111195 m per degree of latitude; the longitude step is divided by cos(lat) as
			// well. 25 steps cover 1.25 km.
			lat += (float) (50 * Math.cos(r) / 111195);
			lon += (float) (50 * Math.sin(r) / (111195 * Math.cos(Math.toRadians(lat))));
			// Each fix carries the course as heading and a speed of 10.
			OrientationTracker.onReading(new GpsFix(new Position(lat, lon, 500), heading, 10, 8));
		}
		assertEquals(heading, OrientationTracker.getStableHeading(), 1);
	}

	/** The rotation the rule gives for the state, starting from the rotation given. */
	static int turn(int state, int from) {
		// The rotation is set first because setState applies the rule to the current rotation.
		OrientationTracker.setRotation(from);
		OrientationTracker.setState(state);
		return OrientationTracker.getRotation();
	}

	@Test
	public void rotationFollowsStableHeading() {
		OrientationTracker.setEnabled(true);
		drive(180);
		// Heading 180 turns states 1 and 2 a half, to 3.
		assertEquals(3, turn(1, 0));
		assertEquals(0, turn(0, 3));
		assertEquals(3, turn(2, 0));
		assertEquals("S", OrientationTracker.getLabel(0));
		// driving east (rotation 6, "O") turns the map in GpsTest
		drive(270);
		assertEquals(0, turn(1, 0));
		// 270 lies on the north/south boundary, so state 1 keeps whichever of 0 or 3 it starts
		// from.
		assertEquals(3, turn(1, 3));
		assertEquals(5, turn(2, 6));
		assertEquals("W", OrientationTracker.getLabel(0));
		assertEquals(0, OrientationTracker.getStableHeading());
		drive(40);
		// 40 is within 10 degrees of the 45 boundary, so state 2 keeps either 6 or 0.
		assertEquals(6, turn(2, 6));
		assertEquals(0, turn(2, 0));
		assertEquals(0, turn(1, 3));
	}
}
