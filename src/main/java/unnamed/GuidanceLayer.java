/*
 * Edits a track by touch and key. pressAt takes the nearest track point within 20 screen pixels,
 * dragAt moves that point in map pixels, and releaseAt either rebuilds the held point from the
 * release position or, when the finger moved less than 20 pixels, appends a new point. The press
 * state (moving, pressX, pressY) is shared by these three calls, so they must come in press, drag,
 * release order. Every edit refreshes the track and its path and ends in changed(), which
 * subclasses use to repaint.
 */
package unnamed;

/**
 * The track edit layer: shows the track being drawn or edited. While active, a tap adds a point
 * at the tapped place, a press near a point and a drag move that point, and fire adds a point at
 * the display centre.
 */
public abstract class GuidanceLayer extends TrackRouteLayer {
	/** Set while only part of the track is loaded; the reticle is then left out. */
	public boolean partialLoad;

	protected boolean editing;
	protected int status;

	/** Point taken by a press, and the press point. */
	private TrackPoint moving;
	/**
	 * Kept so releaseAt can tell a tap from a swipe.
	 */
	private int pressX, pressY;

	protected GuidanceLayer(MapView owner, int[] colors) {
		super(owner, colors, false);
	}

	/** Called after the track changed. */
	protected abstract void changed();

	public boolean isActive() {
		return active;
	}

	/**
	 * Disabling also drops edit mode and any held point, so a later drag does nothing.
	 */
	public void setEnabled(boolean enabled) {
		active = enabled;
		if (!enabled) {
			editing = false;
			moving = null;
		}
	}

	public boolean isEditing() {
		return editing;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Shows the track for editing; false for no track.
	 */
	public boolean loadTrack(MapElement track) {
		// setTrack runs even for null, before the null check.
		setTrack(track);
		if (track == null) {
			setEnabled(false);
			return false;
		}
		active = true;
		editing = true;
		setVisible(true);
		return true;
	}

	public TrackPoint getTarget() {
		return track != null ? track.getTarget() : null;
	}

	public void setHighlight(boolean highlight) {
		highlighted = highlight;
	}

	@Override
	public void reset() {
		// Drops a held point and zeroes the status; active and editing are left as they are.
		moving = null;
		status = 0;
	}

	public void pressAt(int x, int y) {
		pressX = x;
		pressY = y;
		moving = null;
		if (track == null) {
			return;
		}
		// Squared pick radius of 20 pixels, and only a strictly closer point wins. A point 12 px
		// across and 16 px down gives 144 + 256 = 400, which is not below 400, so it is not taken;
		// among equal distances the first point found is kept.
		int best = 20 * 20;
		for (int i = 0; i < track.getPointCount(); i++) {
			TrackPoint p = track.getPoint(i);
			int[] s = toScreen(p.x, p.y);
			int d = Geometry.squaredDistance(s[0], s[1], x, y);
			if (d < best) {
				best = d;
				moving = p;
			}
		}
	}

	/** True while a press holds a point of the track. */
	public boolean isMoving() {
		return moving != null;
	}

	public void dragAt(int x, int y) {
		if (moving != null) {
			int[] m = toMap(x, y);
			moving.x = m[0];
			moving.y = m[1];
			changed();
		}
	}

	/** Ends a move, or adds a point when the press was a tap. */
	public void releaseAt(int x, int y) {
		if (track == null || owner.view == null) {
			return;
		}
		// The held point is rebuilt through pointAt from the release position, so its position
		// values follow the drag and not only the pixel values that dragAt changed.
		if (moving != null) {
			int[] m = toMap(x, y);
			replace(moving, pointAt(m[0], m[1]));
			moving = null;
		} else if (Geometry.squaredDistance(pressX, pressY, x, y) < 20 * 20) {
			int[] m = toMap(x, y);
			track.addPoint(pointAt(m[0], m[1]));
		}
		// Setting the same track again and calling updatePath refresh what the layer draws from
		// the edited points.
		setTrack(track);
		updatePath();
		changed();
	}

	/** Fire adds a point at the display centre. */
	public void onKey(int action, int keyCode) {
		// Action 8 needs an active layer, a track and a map view; the display centre is converted
		// to map pixels like a tap.
		if (action == 8 && active && track != null && owner.view != null) {
			int[] m = toMap(DisplaySettings.centerX, DisplaySettings.centerY);
			track.addPoint(pointAt(m[0], m[1]));
			setTrack(track);
			updatePath();
			changed();
		}
	}

	private TrackPoint pointAt(int mx, int my) {
		// Map pixels go to a position through the view, and attachPoint then recomputes the
		// point's pixels from that position on the same view.
		Position p = owner.view.toPosition(mx, my);
		TrackPoint tp = new TrackPoint(p.lat, p.lon, p.alt);
		MapElement.attachPoint(tp, owner.view);
		return tp;
	}

	/** Puts the new point in the old one's place, keeping the order. */
	private void replace(TrackPoint old, TrackPoint point) {
		// Rebuilds the list from a snapshot so the new point takes the old one's index; matching
		// is by identity.
		ObjectList points = track.getPoints();
		Object[] all = points.toArray();
		points.clear();
		for (int i = 0; i < all.length; i++) {
			points.add(all[i] == old ? point : all[i]);
		}
	}

	private int[] toMap(int x, int y) {
		// Inverse of toScreen: the screen offset from the layer centre is divided by the zoom,
		// then the view origin and centre are added. View x 100, centerX 120, zoom 2 and screen x
		// 160 give 100 + 120 + (40 / 2) = 240; integer division truncates.
		int z = owner.currentScale();
		return new int[] { owner.getViewX() + centerX + (x - centerX) / z,
				owner.getViewY() + centerY + (y - centerY) / z };
	}

	private int[] toScreen(int mx, int my) {
		// Map to screen: the offset from the view origin and centre is multiplied by the zoom.
		// With the numbers above, map x 240 gives 120 + (240 - 100 - 120) * 2 = 160.
		int z = owner.currentScale();
		return new int[] { centerX + (mx - owner.getViewX() - centerX) * z,
				centerY + (my - owner.getViewY() - centerY) * z };
	}
}
