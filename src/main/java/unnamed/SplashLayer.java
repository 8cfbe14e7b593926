/*
 * The canvas paints this widget while a map opens, and its flags decide what draw paints. blank
 * hides the frames, scaling drives a timed zoom of the snapshot, levelScales with the pinch fields
 * drives the level preview, and loading shows the busy dots. Each change calls updateTicker, which
 * runs the repaint task every 40 ms on the canvas timer only while the layer is visible and
 * something moves. A pinch goes startLevelAnimation, startPinch, movePinch calls, then
 * finishPinch, which leaves the choice in level.
 */
package unnamed;

import java.util.TimerTask;

/**
 * The layer shown while a map loads: an icon with the map and level name and a busy indicator.
 * It also plays the scale animation when the new map's scale differs, and the level animation
 * of a pinch, both from a snapshot of the map.
 */
public class SplashLayer implements Widget {

	/** The last map frame, drawn behind the splash and where the map draws nothing. */
	public static class Background {
		public Image buffer;

		Background(int w, int h) {
			// The frame always has the layer's size; resize replaces it, dropping the kept frame.
			buffer = Image.create(w, h);
		}

		/** Draws the kept frame with a grey border. */
		public void drawBorder(Graphics g) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x808080);
			g.drawRect(0, 0, buffer.getWidth() - 1, buffer.getHeight() - 1);
		}
	}

	/** Frame time of the animations in ms. */
	private static final int FRAME_TIME = 40;
	/** Length of the scale animation in ms. */
	private static final int SCALE_TIME = 500;

	protected final MapCanvas owner;
	protected int width, height;

	public Background background;
	/** While true the canvas paints only this layer. */
	public boolean busy;
	/** Zoom and route level at the start of a pinch; level is the one chosen. */
	public int zoom;
	public int level;

	private boolean visible;
	private boolean blank;
	private boolean loading;
	private Image icon;
	private String text;
	private Runnable repaint;
	private TimerTask ticker;

	private Snapshot snapshot;
	private float scaleFrom, scaleTo;
	private long scaleStart;
	private boolean scaling;

	private float[] levelScales;
	private boolean pinching;
	private int pinchDistance;
	private float pinchFactor = 1.0F;

	public SplashLayer(MapCanvas owner, int w, int h) {
		this.owner = owner;
		// Zero or negative sizes leave width and height at 0 and background null.
		resize(w, h);
	}

	/**
	 * Icon by resource name and text; nulls clear them. A text names the map being opened, so the
	 * busy indicator shows with it until setBusy(false).
	 */
	public void showMessage(String image, String text) {
		this.icon = image != null ? ImageLoader.get(image) : null;
		this.text = text;
		// A null text ends the loading state, so the ticker may stop.
		this.loading = text != null;
		updateTicker();
	}

	public boolean isVisible() {
		return visible;
	}

	/** Hiding ends a running scale animation. */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			// Only scaling is cleared; the snapshot stays until reset or setBlank(true).
			scaling = false;
		}
		updateTicker();
	}

	/** The task run for each animation frame. */
	public void setRepaint(Runnable repaint) {
		this.repaint = repaint;
	}

	/** Animates the snapshot from scale from to scale to. */
	public void startScaleAnimation(Snapshot snapshot, float from, float to) {
		this.snapshot = snapshot;
		this.scaleFrom = from;
		this.scaleTo = to;
		this.scaleStart = System.currentTimeMillis();
		this.scaling = true;
		this.blank = false;
		updateTicker();
	}

	/** A blank splash shows neither snapshot nor background frame. */
	public void setBlank(boolean blank) {
		this.blank = blank;
		if (blank) {
			// Blanking drops the snapshot, and unblanking does not bring it back.
			snapshot = null;
			scaling = false;
		}
	}

	/** Shows the busy indicator and keeps the canvas on this layer; false ends it. */
	public void setBusy(boolean busy) {
		this.busy = busy;
		// busy and loading are set together, so setBusy(false) also stops the busy dots that
		// finishPinch started.
		this.loading = busy;
		if (!busy) {
			// a pinch's level choice is over
			levelScales = null;
		}
		updateTicker();
	}

	public boolean isAnimated() {
		return scaling;
	}

	/** Ends the animations and drops the snapshot. */
	public void reset() {
		scaling = false;
		pinching = false;
		snapshot = null;
		levelScales = null;
		pinchFactor = 1.0F;
		updateTicker();
	}

	public void resize(int w, int h) {
		// The same size keeps the existing background and its frame.
		if (w > 0 && h > 0 && (w != width || h != height)) {
			width = w;
			height = h;
			background = new Background(w, h);
		}
	}

	/** A pinch may choose a level when a frame for the snapshot exists and nothing animates. */
	public boolean canPinch(int x1, int y1, int x2, int y2) {
		return background != null && !scaling && !pinching;
	}

	/** scales holds the scale ratio of each level against the current map. */
	public void startLevelAnimation(Snapshot snapshot, float[] scales) {
		this.snapshot = snapshot;
		this.levelScales = scales;
		// pinchFactor restarts at 1, so the preview first shows the snapshot at full size.
		this.pinchFactor = 1.0F;
		this.blank = false;
	}

	public void startPinch(int x1, int y1, int x2, int y2) {
		// At least 1, so movePinch never divides by zero when both fingers start on the same
		// point.
		pinchDistance = Math.max(1, distance(x1, y1, x2, y2));
		pinching = true;
	}

	public void movePinch(int x1, int y1, int x2, int y2) {
		if (pinching) {
			// Ratio of the current spread to the start spread: fingers moving from 100 to 200 px
			// apart give 2.0.
			pinchFactor = (float) distance(x1, y1, x2, y2) / pinchDistance;
			level = chooseLevel(pinchFactor);
			if (repaint != null) {
				repaint.run();
			}
		}
	}

	/** Ends the pinch; level holds the chosen level and the splash stays until it is open. */
	public void finishPinch(int x1, int y1, int x2, int y2) {
		movePinch(x1, y1, x2, y2);
		pinching = false;
		// loading keeps the busy dots and the ticker running while the chosen level opens.
		loading = true;
		updateTicker();
	}

	/**
	 * The level whose scale ratio is nearest to the pinch factor times the zoom; the current level
	 * when there are no levels.
	 */
	private int chooseLevel(float factor) {
		if (levelScales == null) {
			return level;
		}
		// Compared on a log scale, so ratios 0.5 and 2 are equally far from 1. Factor 2 at zoom 1
		// wants log 2; of scales 1, 2.5 and 4, the level with 2.5 wins (0.22 against 0.69).
		double want = Math.log(factor * Math.max(1, zoom));
		int best = level;
		double bestDiff = Double.MAX_VALUE;
		for (int i = 0; i < levelScales.length; i++) {
			// Levels with a ratio of 0 or less are skipped; if all are, the current level is kept.
			if (levelScales[i] > 0) {
				double diff = Math.abs(Math.log(levelScales[i]) - want);
				if (diff < bestDiff) {
					bestDiff = diff;
					best = i;
				}
			}
		}
		return best;
	}

	private static int distance(int x1, int y1, int x2, int y2) {
		return (int) Math.sqrt(Geometry.squaredDistance(x1, y1, x2, y2));
	}

	/** Runs the repaint task every frame while something moves on the splash. */
	private synchronized void updateTicker() {
		// An invisible layer never ticks; a ticker exists only while the layer is visible and
		// scaling or loading.
		boolean moving = visible && (scaling || loading);
		// Without a canvas timer no ticker is made, and the layer repaints only through movePinch
		// or the canvas's own repaints.
		if (moving && ticker == null && owner.timer != null) {
			ticker = new TimerTask() {
				public void run() {
					// repaint is read once into a local, so a concurrent setRepaint(null) cannot
					// clear it between the check and the call.
					Runnable r = repaint;
					if (r != null) {
						r.run();
					}
				}
			};
			try {
				owner.timer.schedule(ticker, FRAME_TIME, FRAME_TIME);
			} catch (IllegalStateException e) {
				// the canvas timer is cancelled: the map is closed
				ticker = null;
			}
		} else if (!moving && ticker != null) {
			ticker.cancel();
			ticker = null;
		}
	}

	public boolean draw(Graphics g) {
		// The caller's colour is saved and restored at the end because draw sets its own colours.
		int color = g.getColor();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (!blank) {
			// The snapshot shows only during a scale animation or a level preview. The kept frame
			// shows only when there is no snapshot, icon or text.
			if (snapshot instanceof Image && (scaling || levelScales != null)) {
				drawSnapshot(g, (Image) snapshot);
			} else if (background != null && snapshot == null && icon == null && text == null) {
				background.drawBorder(g);
			}
		}
		// The icon sits above the centre line and the text below it; the busy dots go 40 px below
		// centre with text, 24 px without.
		int y = height / 2;
		if (icon != null) {
			g.drawImage(icon, width / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (text != null) {
			g.setColor(0x000000);
			g.drawString(text, width / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
		}
		if (pinching && levelScales != null) {
			g.setColor(0x000000);
			// Levels are counted from 1 here, so level 0 of 3 reads "Level 1/3".
			g.drawString("Level " + (level + 1) + "/" + levelScales.length, width / 2, 4, Graphics.HCENTER | Graphics.TOP);
		}
		if (loading && visible) {
			drawBusy(g, width / 2, y + (text != null ? 40 : 24));
		}
		g.setColor(color);
		return true;
	}

	/** The snapshot scaled about the display centre by the current animation factor. */
	private void drawSnapshot(Graphics g, Image image) {
		float factor;
		if (scaling) {
			// t runs from 0 to 1 over 500 ms: scaling from 1 to 2, 250 ms in gives 1.5. At the end
			// t is clamped and scaling ends, which stops the ticker.
			float t = (float) (System.currentTimeMillis() - scaleStart) / SCALE_TIME;
			if (t >= 1.0F) {
				t = 1.0F;
				scaling = false;
				updateTicker();
			}
			factor = scaleFrom + (scaleTo - scaleFrom) * t;
		} else {
			factor = pinchFactor;
		}
		int w = (int) (image.getWidth() * factor);
		int h = (int) (image.getHeight() * factor);
		// A factor so small that a side rounds to 0 draws nothing.
		if (w > 0 && h > 0) {
			int x = (width - w) / 2, y = (height - h) / 2;
			// The snapshot is stretched into a rectangle centred on the layer and drawn straight
			// onto the Android canvas; a factor above 1 makes it larger than the layer.
			g.canvas.drawBitmap(image.bitmap, null, new android.graphics.Rect(x, y, x + w, y + h), null);
		}
	}

	/** Eight dots turning once a second. */
	private void drawBusy(Graphics g, int cx, int cy) {
		// 125 ms per step over 8 dots gives one turn a second; lit is the index of the dark dot.
		int lit = (int) (System.currentTimeMillis() / 125 % 8);
		for (int i = 0; i < 8; i++) {
			double a = Math.PI * i / 4;
			// The dots sit 45 degrees apart on a circle of 12 px radius, each 6 px wide.
			int x = cx + (int) (12 * Math.cos(a)), y = cy + (int) (12 * Math.sin(a));
			g.setColor(i == lit ? 0x000000 : 0xC0C0C0);
			g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
		}
	}
}
