/*
 * Tests the layer canvas of the map screen with logging Probe layers. Three probes with z-orders
 * 3, 2 and 3 are added, then a screenshot forces a paint whose log must list them bottom up. A
 * scripted tap must then reach them top down until one of them claims it. Probe writes into two
 * static logs shared with the test, and the test clears each log right before the step it checks.
 */
package fendelor.gui;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;
import unnamed.BaseLayer;
import unnamed.Graphics;
import unnamed.GuiMaster;

/** The map screen's layer canvas: layers sorted by z-order, painted bottom up, taps offered top down. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LayerCanvasTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These logs are shared by every Probe and by the test. Each is cleared with setLength(0) just
	 * before the step it checks, so it holds only that step's calls.
	 */
	static StringBuilder paints = new StringBuilder(), input = new StringBuilder();

	/** A layer over the map screen that logs what reaches it; it claims presses when told to. */
	static class Probe extends BaseLayer {
		final String name;
		final int kind;
		/**
		 * Every handler returns this value. When it is true the layer consumes the event, and the
		 * layers below it never see it.
		 */
		final boolean claims;

		Probe(String name, int kind, boolean claims) {
			this.name = name;
			this.kind = kind;
			this.claims = claims;
		}

		@Override
		public void onPaint(Graphics g) {
			paints.append(name).append(' ');
		}

		@Override
		public int getKind() {
			return kind;
		}

		@Override
		public boolean onPointerPressed(int x, int y) {
			input.append(name).append(" press ");
			return claims;
		}

		@Override
		public boolean onKeyHeld(int keyCode) {
			input.append(name).append(" key ").append(keyCode).append(' ');
			return claims;
		}

		@Override
		public boolean onPointerReleased(int x, int y) {
			input.append(name).append(" release ");
			return claims;
		}
	}

	@Test
	public void layersKeepZOrderAndTapsGoTopDown() throws Exception {
		AppDriver app = new AppDriver().start(tmp.getRoot().getPath());
		LayerCanvas canvas = GuiMaster.getInstance().canvas;
		Probe top = new Probe("top", 3, false), mid = new Probe("mid", 2, true), top2 = new Probe("top2", 3, false);
		// a lower z-order goes below, an equal one above the layers already there
		canvas.addLayer(top);
		canvas.addLayer(mid);
		// top2 has the same kind (3) as top, so it goes above it. That gives the paint order mid,
		// top, top2.
		canvas.addLayer(top2);
		paints.setLength(0);
		app.screen();
		assertEquals("mid top top2 ", paints.toString());

		// the first layer that claims the press takes the centre key (fire) and the release
		input.setLength(0);
		app.play("tap 240 300");
		// The press goes to top2 and top first, and both return false. It then reaches mid, which
		// claims it. From then on the key and the release reach only mid.
		assertEquals("top2 press top press mid press mid key 8 mid release ", input.toString());
		app.stop();
	}
}
