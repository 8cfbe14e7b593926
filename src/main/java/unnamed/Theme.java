/*
 * Holds the overlay style in static fields that drawing code reads directly. apply must therefore
 * run for a display size before drawing, and any change reaches every user at once. apply derives
 * a scale step from the shorter display side and rebuilds the glyphs and the marker, waypoint and
 * pen images from it. Glyph turns triangles by a heading using sine and negated cosine, since
 * screen y grows downward. RotationAnimation draws the arrow glyph frame by frame to show a change
 * of map rotation.
 */
package unnamed;

/**
 * Visual style of the map overlays for the current display size: colours, sizes, icons and the
 * glyphs for arrows, pointers and markers. apply sets it up for a display size class.
 */
public class Theme {
	/** Heading pointer and navigation arrow: a triangle turned by a heading in degrees. */
	public static class Glyph {
		/** sizes[0] is the radius of the inner reticle, sizes[1] the glyph length. */
		public final int[] sizes;

		Glyph(int innerRadius, int length) {
			sizes = new int[] { innerRadius, length };
		}

		/** A pointer from the ring at (x, y) outwards in direction heading (0 north, clockwise). */
		public void draw(Graphics g, int x, int y, int heading) {
			double a = Math.toRadians(heading);
			// With heading 0, sin is 0 and cos is -1, so the direction (sin, cos) points up the
			// screen; heading 90 gives (1, 0), to the right.
			double sin = Math.sin(a), cos = -Math.cos(a);
			int r0 = sizes[0], r1 = sizes[0] + sizes[1];
			// w is half the base width: a third of the length, but at least 3 pixels.
			int w = Math.max(3, sizes[1] / 3);
			// The base centre lies on the ring of radius sizes[0]. The offsets (-cos, sin) and
			// (cos, -sin) run across the direction and give the two base corners.
			int bx = x + (int) (sin * r0), by = y + (int) (cos * r0);
			g.fillTriangle(bx - (int) (cos * w), by + (int) (sin * w),
					bx + (int) (cos * w), by - (int) (sin * w),
					x + (int) (sin * r1), y + (int) (cos * r1));
		}

		/** An arrow centred at (x, y) pointing to heading, in rgb (0 is black), with an outline. */
		public void draw(Graphics g, int x, int y, int heading, boolean outline, int rgb) {
			double a = Math.toRadians(heading);
			double sin = Math.sin(a), cos = -Math.cos(a);
			int l = sizes[1];
			int tipX = x + (int) (sin * l), tipY = y + (int) (cos * l);
			int backX = x - (int) (sin * l), backY = y - (int) (cos * l);
			// The tip lies l ahead of the centre and the back line l behind it, with the back
			// corners w = 2l/3 to each side; with l 10 the corners sit 6 pixels out.
			int w = l * 2 / 3;
			int lx = backX - (int) (cos * w), ly = backY + (int) (sin * w);
			int rx = backX + (int) (cos * w), ry = backY - (int) (sin * w);
			int old = g.getColor();
			g.setColor(rgb);
			// Each triangle runs tip, corner, centre. Because the centre lies between the two back
			// corners, the pair leaves a notch at the back of the arrow.
			g.fillTriangle(tipX, tipY, lx, ly, x, y);
			g.fillTriangle(tipX, tipY, rx, ry, x, y);
			if (outline) {
				// The outline is always white, whatever rgb is.
				g.setColor(0xFFFFFF);
				g.drawLine(tipX, tipY, lx, ly);
				g.drawLine(lx, ly, x, y);
				g.drawLine(x, y, rx, ry);
				g.drawLine(rx, ry, tipX, tipY);
			}
			g.setColor(old);
		}
	}

	/**
	 * Shows the map turning back: a north arrow in the screen centre turns from the old map
	 * rotation to the new one within 400 ms.
	 */
	public static class RotationAnimation extends Dialog {
		private int from, to;

		RotationAnimation() {
			super(0, 0, 0, 0, 30, 400, 1, false);
		}

		/** from and to are OrientationTracker rotations (0, 3, 5, 6). */
		public void setup(int fromRotation, int toRotation, MapView view) {
			from = OrientationTracker.getRotationOffset(fromRotation);
			to = OrientationTracker.getRotationOffset(toRotation);
			// The turn takes the short way: going from 10 to 350 would sweep 340 degrees, so to
			// becomes -10 and the arrow turns only 20 degrees.
			if (to - from > 180) {
				to -= 360;
			} else if (from - to > 180) {
				to += 360;
			}
			// Resetting the inherited closed and frame fields replays the animation from its
			// start.
			closed = false;
			frame = 0;
		}

		@Override
		public void draw(Graphics g) {
			if (g instanceof Graphics && GuiMaster.instance != null) {
				// Elapsed time is frame * frameTime, clamped at duration, so the angle stops
				// exactly at to. The product is formed before the division so that integer
				// arithmetic keeps its precision.
				int angle = from + (to - from) * Math.min(frame * frameTime, duration) / duration;
				int old = g.getColor();
				g.setColor(0xA0000000 | secondaryColor);
				arrow.draw(g, GuiMaster.instance.getWidth() / 2,
						GuiMaster.instance.getHeight() / 2, -angle, true, 0xA0000000 | secondaryColor);
				g.setColor(old);
			}
		}
	}

	public static int primaryColor = 0x00A000;
	public static int secondaryColor = 0xFF0000;
	public static int lineColor = 0x0000FF;
	public static int strokeWidth = 2;
	public static int dotRadius = 3;
	public static int handleSize = 4;
	public static int margin = 8;
	/** Colours of the route overlay; [0] is the line colour. */
	public static int[] routeStyle = { 0x0000FF, 0x00A000 };
	/** Colours of the guidance (track edit) layer; [0] is the line colour. */
	public static int[] trackStyle = { 0xFF0000, 0x00A000 };
	public static int[] pointerColors = { 0xFF0000 };
	/** Length of the off-screen pointer line. */
	public static int pointerStyle = 20;
	public static Glyph compass = new Glyph(12, 8);
	public static Glyph arrow = new Glyph(12, 10);
	public static Image markerIcon;
	public static Image pen;
	public static Image waypoint;
	public static RotationAnimation rotationAnimation = new RotationAnimation();
	/**
	 * Set by apply and returned by size().
	 */
	private static int iconSize = 16;

	/** Sizes for a display whose shorter side is shortSide; the glyph icons are drawn anew. */
	public static void apply(int shortSide) {
		// The scale grows one step per 240 pixels, at least 1: a 480 side gives s 2 and a 320 side
		// gives 1, so every size grows in whole multiples.
		int s = Math.max(1, shortSide / 240);
		iconSize = 16 * s;
		strokeWidth = 2 * s;
		dotRadius = 3 * s;
		handleSize = 4 * s;
		margin = 8 * s;
		pointerStyle = 20 * s;
		compass = new Glyph(12 * s, 8 * s);
		arrow = new Glyph(12 * s, 10 * s);

		// The marker is a filled dot of diameter 2 * dotRadius in secondaryColor, made opaque by
		// the 0xFF000000 alpha bits.
		ImageBuilder b = new ImageBuilder(dotRadius * 2, dotRadius * 2);
		b.begin();
		b.setColor(0xFF000000 | secondaryColor);
		b.fillArc(0, 0, dotRadius * 2, dotRadius * 2, 0, 360);
		markerIcon = b.build();

		// The waypoint is a white disc of diameter 2 * margin with a 2-pixel rim around a
		// secondaryColor disc, and a white centre dot of diameter 4 * s; with s 1 this gives a
		// 16-pixel icon with a 4-pixel dot.
		int m = margin * 2;
		b = new ImageBuilder(m, m);
		b.begin();
		b.setColor(0xFFFFFFFF);
		b.fillArc(0, 0, m, m, 0, 360);
		b.setColor(0xFF000000 | secondaryColor);
		b.fillArc(2, 2, m - 4, m - 4, 0, 360);
		b.setColor(0xFFFFFFFF);
		b.fillArc(m / 2 - s * 2, m / 2 - s * 2, s * 4, s * 4, 0, 360);
		waypoint = b.build();

		// A pen.png from ImageLoader is used when found. When get returns null, a band of 2 * s
		// black diagonals from lower left to upper right is drawn instead.
		pen = ImageLoader.get("pen.png");
		if (pen == null) {
			b = new ImageBuilder(iconSize, iconSize);
			b.begin();
			b.setColor(0xFF000000);
			for (int i = 0; i < 2 * s; i++) {
				b.drawLine(i, iconSize - 1, iconSize - 1, i);
			}
			pen = b.build();
		}
	}

	/** Size of the overlay icons. */
	public static int size() {
		return iconSize;
	}

	/** The marker of the selected point: a square frame around (x, y). */
	public static void drawMarker(Graphics g, int x, int y) {
		// The frame reaches 2 pixels past a handle on each side: handleSize 4 gives r 6 and a
		// 12-pixel square.
		int r = handleSize + 2;
		g.drawRect(x - r, y - r, 2 * r, 2 * r);
	}

	/**
	 * The scroll arrow at (x, y) for the last direction key (1 up, 2 left, 5 right, 6 down); 0
	 * draws a round mark.
	 */
	public static void drawArrow(Graphics g, int x, int y, int direction) {
		int r = margin;
		int old = g.getColor();
		// Drawn in semi-transparent primaryColor; the caller's colour is restored afterwards.
		g.setColor(0xA0000000 | primaryColor);
		switch (direction) {
		// Each triangle's tip sits r from (x, y) in the key's direction, with its base r / 2
		// behind the centre.
		case 1: g.fillTriangle(x, y - r, x - r, y + r / 2, x + r, y + r / 2); break;
		case 6: g.fillTriangle(x, y + r, x - r, y - r / 2, x + r, y - r / 2); break;
		case 2: g.fillTriangle(x - r, y, x + r / 2, y - r, x + r / 2, y + r); break;
		case 5: g.fillTriangle(x + r, y, x - r / 2, y - r, x - r / 2, y + r); break;
		default: g.fillArc(x - r / 2, y - r / 2, r, r, 0, 360);
		}
		g.setColor(old);
	}

	/**
	 * A pointer from (x, y) towards (px, py): a line of length style with an arrow head, in the
	 * current colour.
	 */
	public static void drawPointer(Graphics g, int x, int y, int px, int py, int style) {
		double dx = px - x, dy = py - y;
		double len = Math.sqrt(dx * dx + dy * dy);
		// A target within one pixel of the start gives no direction, so nothing is drawn.
		if (len < 1) {
			return;
		}
		dx /= len;
		dy /= len;
		// The line always has length style, whatever the distance to the target, so it only shows
		// the direction.
		int ex = x + (int) (dx * style), ey = y + (int) (dy * style);
		g.drawLine(x, y, ex, ey);
		// The head reaches h beyond the line end and is h wide across, with h at least 3: style 20
		// gives h 6.
		int h = Math.max(3, style / 3);
		g.fillTriangle(ex + (int) (dx * h), ey + (int) (dy * h),
				ex - (int) (dy * h / 2), ey + (int) (dx * h / 2),
				ex + (int) (dy * h / 2), ey - (int) (dx * h / 2));
	}
}
