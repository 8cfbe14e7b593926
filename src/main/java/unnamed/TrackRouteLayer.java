package unnamed;

/**
 * Draws a track's points as a line or cached path, along with the selection highlight, reference
 * node, cursor and route marker.
 */
public class TrackRouteLayer extends DisplaySettings {
	public MapElement track;
	protected boolean penMode, selectionLocked, highlighted, allowPass, mirrored, thickLine, dirty;
	protected int selectedIndex, secondIndex, startIndex, endIndex, lastX, lastY;
	protected boolean hasPath;
	private PathDrawer trail;
	protected TrackPoint cursor;
	protected int pageMode;
	protected int[] screenPos = new int[2];
	private int lastCount = -1;
	protected int anchorIndex = -1;
	protected int[] screenPoint = new int[2]; // scratch point converted to screen coordinates by adjustPoint
	protected int[] pathPoint = new int[]{-1,-1,-1};
	protected int[] colors = null;
	protected PathBuffer pathBuffer = new PathBuffer();
	private TrackPoint lastTarget = null;

	protected MapView owner;
	protected ObjectList points;
	protected boolean autoRoute;
	public boolean navigationEnabled;

	public TrackRouteLayer(MapView owner, int[] colors, boolean autoRoute) {
		this.owner = owner;
		points = new ObjectList();
		this.colors = colors;
		this.autoRoute = autoRoute;
		try {
			// Navigation is on only when the setting is 0; if reading it fails, it stays off.
			navigationEnabled = Settings.getInstance().getInt("trk.navigation") == 0;
		} catch (Exception e) {
			// ignore
		}
	}

	public TrackRouteLayer(MapView owner, int[] colors) {
		this(owner, colors, false);
	}

	/**
	 * After the track is attached to the map, setTrack clears the selection and cached trail, so the path
	 * is rebuilt from scratch.
	 */
	public synchronized void setMap(TapEvent event) {
		if (event == null || track == null) return;
		track.attach(event);
		setTrack(track);
		updatePath();
	}

	/**
	 * Always returns false. A null track also hides the layer. Points are kept while
	 * interactionLock is locked.
	 */
	public synchronized boolean setTrack(MapElement track) {
		selectedIndex = -1;
		secondIndex = -1;
		anchorIndex = -1;
		cursor = null;
		if (track != null) {
			this.track = track;
		} else {
			super.setVisible(false);
			this.track = null;
		}
		if (!interactionLock.isLocked()) points = new ObjectList(); // points may be the old track's own list
		pathBuffer.clear();
		lastX = 0;
		lastY = 0;
		if (trail != null) trail.reset();
		owner.setPointer(0, 0);
		return false;
	}

	@Override
	public void onZoomChanged(int zoom) {
		super.onZoomChanged(zoom);
		if (trail != null) trail.reset();
	}

	@Override
	public void setVisible(boolean visibility) {
		super.setVisible(visibility);
		if (!visibility) {
			owner.setPointer(0, 0);
		}
	}

	public synchronized void setSelectedIndex(int sel) {
		selectedIndex = sel;
	}

	public synchronized TrackPoint getSelected() {
		if (track != null && selectedIndex != -1) {
			ObjectList allpoints = track.getPoints();
			// An index past the current point count returns null instead of failing.
			if (allpoints.size() > selectedIndex) return (TrackPoint) allpoints.get(selectedIndex);
		}
		return null;
	}

	@Override
	public synchronized void updatePath() {
		if (track == null) return;
		if (interactionLock.isLocked()) {
			// While locked, points is the track's own list, neither clipped nor rebuilt.
			points = track.getPoints();
			return;
		}
		lastCount = track.getPointCount();
		if (points == track.getPoints()) points = new ObjectList(); // never clip into the track's own list
		if (lastCount > 0) {
			int viewX = getViewX(); // upper left reference coordinates of current view
			int viewY = getViewY();
			if (OrientationTracker.rotation == 0 || OrientationTracker.rotation == 3) {
				pathBuffer.rebuild(track, viewX, viewX + width, viewY, viewY + height, points, screenPos);
			} else {
				// Pad area to allow for rotation
				int diff = 0;
				if (width > height) diff = (width - height) / 2;
				else diff = (height - width) / 2;
				pathBuffer.rebuild(track, viewX-diff, viewX + width + diff, viewY + diff, viewY + height - diff, points, screenPos);
			}
		}
	}

	@Override
	public boolean draw(Graphics g) {
		return draw(g,false,-1,-1);
	}

	/**
	 * True only with autoRoute and a target different from the last one drawn. lastTarget is
	 * updated only when the target is visible in path mode.
	 */
	private boolean needsReroute() {
		if (autoRoute) {
			TrackPoint target = track.getTarget();
			if (autoRoute && target != null && lastTarget != target) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only on the arrow early exit; ox or oy of -1 means the current view origin.
	 */
	public synchronized boolean draw(Graphics g, boolean allowRotation, int ox, int oy) {
		if (!visible) return false;
		if (track != null) {
			int count = track.getPointCount();
			if (count != 0) {
				if (owner != null && (allowRotation || lastCount != count)) {
					// Recalculate if forced or the point count has changed.
					updatePath();
					lastCount = count;
				}
				ObjectList list = points;
				int size = list.size();
				// anchorIndex and secondIndex index this snapshot, so they must be below size;
				// selectedIndex indexes the whole track.
				Object[] pointList=list.toArray(); // copy the points into an array
				if (size == 0) return false; // nothing to draw
				TrackPoint currentNode = getSelected();
				TrackPoint referenceNode = anchorIndex >= 0? (TrackPoint) pointList[anchorIndex]:null;
				TrackPoint alternateNode = secondIndex >= 0? (TrackPoint) pointList[secondIndex]:null;
				TrackPoint previous = null; // keep track of previous point for line drawing
				int xp=0, yp=0; // x and y coordinates for previous point
				int offset = Theme.size()/2;
				int ths=width-4, tws = height-4;
				boolean highlightCurrentNode=false;
				boolean firstPoint=true;
				int handleSize = Theme.handleSize;
				int half=handleSize/2;
				int lastColor=colors[0];
				// This local holds the previous pen width for restoring at the end, so the layer
				// width is read as this.width below.
				int width = interactionLock.setPenWidth(g, handleSize);
				interactionLock.applyStroke(g, true);
				boolean showPath = interactionLock.isLocked();
				if (ox == -1) ox = getViewX();
				if (oy == -1) oy = getViewY();
				int prevColor = g.getColor();
				g.setColor(lastColor);
				TrackPoint pt = (TrackPoint) pointList[0];
				screenPoint[0] = pt.x - ox;
				screenPoint[1] = pt.y - oy;
				// dirty is set again while low detail holds, so the trail keeps being reset every
				// frame.
				if (GuiMaster.lowDetail || dirty || adjustPoint(screenPoint)
						|| penMode || needsReroute()) {
					// If path is out of date, reset path drawer.
					if (trail != null) trail.reset();
					dirty = GuiMaster.lowDetail;
				}
				// The first point's screen position is the offset for replaying the cached trail.
				int xOff = screenPoint[0];
				int yOff = screenPoint[1];
				// Reuse the cached path when it is available.
				if (showPath && trail != null && !trail.isEmpty()) {
					g.setColor(lastColor);
					trail.drawOffset(g,xOff,yOff);
					highlightCurrentNode = currentNode != null;
				} else {
					for (int i=0; i<size; i++) {
						TrackPoint tp = (TrackPoint) pointList[i];
						int x=xp, y=yp;
						if (tp != null) {
							boolean isGroup = tp.group != null;
							if (isGroup && tp.isSkipped()) { // Invisible point
								// A skipped point with x at or below 0 breaks the line: clearing
								// previous starts a new segment.
								if (tp.x > 0) {
									screenPoint[0] = tp.x - ox;
									screenPoint[1] = tp.y - oy;
									adjustPoint(screenPoint);
									xp = screenPoint[0];
									yp = screenPoint[1];
									if (showPath && !firstPoint) trail.moveTo(xp, yp);
								} else {
									previous = null; // Forces line to restart
									continue;
								}
							}
							screenPoint[0] = tp.x - ox;
							screenPoint[1] = tp.y - oy;
							adjustPoint(screenPoint);
							x = screenPoint[0];
							y = screenPoint[1];
							if (firstPoint) { // Start path drawing
								firstPoint = false;
								lastX = x;
								lastY = y;
								if (showPath) {
									if (trail == null) {
										trail = new PathDrawer();
									} else {
										trail.reset();
									}
									trail.moveStart(x, y);
								}
							}
							if (previous == null) {
								if (showPath) trail.moveTo(x, y);
								xp = x; yp = y;
							}
							// Only draw a segment if the point has moved far enough from the previous one
							boolean validStroke = Geometry.squaredDistance(x, y, xp, yp) > 8;
							if (validStroke && previous != null) {
								// At full detail every segment goes into the trail; otherwise only
								// segments with a visible endpoint.
								if (!GuiMaster.lowDetail && showPath) {
									trail.lineTo(x, y);
								} else if (isVisible(previous, ox, oy)) {
									if (showPath) trail.lineTo(x, y);
									else g.drawLine(xp, yp, x, y);
								} else if (isVisible(tp, ox, oy)) {
									if (showPath) {
										trail.moveTo(xp, yp);
										trail.lineTo(x, y);
									} else {
										g.drawLine(xp, yp, x, y);
									}
								}
							}
							if (!highlightCurrentNode && currentNode != null) {
								// Highlight if the current node, the alternate node or the previous point is reached,
								// only the current node when the selection is locked
								highlightCurrentNode = !selectionLocked && (currentNode == tp || alternateNode == tp || previous == tp) ||
										selectionLocked && currentNode == tp; 
							}
							if (!GuiMaster.lowDetail) {
								// Only the first and last points of a group get the pen icon.
								if (isGroup && (i == 0 || i == size-1)) {
									g.drawImage(Theme.pen, x-offset, y-offset, Graphics.LEFT | Graphics.TOP);
								} else if (penMode) {
									g.setColor(0xFF);
									g.fillRect(x-2, y-2, 6, 6);
									g.setColor(lastColor);
								} else if (!validStroke && !showPath) { // Generic endpoint
									g.drawArc(x-half, y-half, handleSize, handleSize, 0, 360);
								}
							}
							// A skipped stroke keeps the previous point, so short steps add up.
							if (validStroke || previous == null) {
								previous=tp; xp=x; yp=y;
							}
						}
					}
					if (showPath) {
						TrackPoint target = track.getTarget();
						if (target != null && isVisible(target, ox, oy)) {
							screenPoint[0] = target.x - ox;
							screenPoint[1] = target.y - oy;
							adjustPoint(screenPoint);
							trail.lineTo(screenPoint[0], screenPoint[1]);
							lastTarget = target;
						}
						// A single point draws no trail.
						if (size > 1) {
							g.setColor(lastColor);
							trail.draw(g);
						}
					}
				}
				interactionLock.setPenWidth(g, width);
				// Draw the reference node
				if (referenceNode != null && isVisible(referenceNode, ox, oy)) {
					screenPoint[0] = referenceNode.x - ox;
					screenPoint[1] = referenceNode.y - oy;
					adjustPoint(screenPoint);
					g.drawImage(Theme.waypoint, screenPoint[0] - offset, screenPoint[1] - offset, Graphics.LEFT | Graphics.TOP);
				}
				// Draw a circle around the cursor point
				if (cursor != null && isVisible(cursor, ox, oy)) {
					screenPoint[0] = cursor.x - ox;
					screenPoint[1] = cursor.y - oy;
					adjustPoint(screenPoint);
					int size2 = handleSize*2;
					g.setColor(Theme.lineColor|0xFF000000);
					g.drawArc(screenPoint[0]-handleSize, screenPoint[1]-handleSize, size2, size2, 0, 360);
				}
				// Display highlight for selected point
				if (highlightCurrentNode) {
					int xP = 0, yP = 0;
					if (hasPath && pathPoint[0] != -1) {
						// Draw a heavy path line from the path position along the route points.
						if (!penMode && endIndex > 0 && endIndex >= startIndex) {
							screenPoint[0] = pathPoint[0];
							screenPoint[1] = pathPoint[1];
							adjustPoint(screenPoint);
							xP = screenPoint[0];
							yP = screenPoint[1];
							g.setColor(0xFF00F000);
							ObjectList allpoints = track.getPoints();
							int len = allpoints.size();
							interactionLock.setPenWidth(g, handleSize-2);
							// The heavy line stops at the first null, grouped or skipped point, or
							// at endIndex.
							for (int k=startIndex; k<=endIndex && k < len; k++) {
								TrackPoint p2 = (TrackPoint) allpoints.get(k);
								if (p2 == null) break;
								if (p2.group != null) break;
								if (p2.isSkipped()) break;
								screenPoint[0] = p2.x - ox;
								screenPoint[1] = p2.y - oy;
								adjustPoint(screenPoint);
								int xK = screenPoint[0];
								int yK = screenPoint[1];
								g.drawLine(xP, yP, xK, yK);
								xP = xK; yP = yK;
							}
							interactionLock.setPenWidth(g, width);
						}
						// Returning here skips the marker; halo and color are restored first so
						// the Graphics state matches the normal exit.
						if (!allowPass && !selectionLocked && !penMode && Theme.arrow != null) {
							interactionLock.applyStroke(g, false);
							g.setColor(prevColor);
							return true;
						}
						screenPoint[0] = pathPoint[0];
						screenPoint[1] = pathPoint[1];
						adjustPoint(screenPoint);
						xP = screenPoint[0];
						yP = screenPoint[1];
					} else {
						screenPoint[0] = currentNode.x - ox;
						screenPoint[1] = currentNode.y - oy;
						adjustPoint(screenPoint);
						xP = screenPoint[0];
						yP = screenPoint[1];
					}
					// Draw the marker if it is inside the layer.
					if (xP > 0 && xP < this.width && yP > 0 && yP < this.height) {
						g.setColor(highlighted? Theme.lineColor: lastColor);
						Theme.drawMarker(g, xP, yP);
					}
				}
				interactionLock.applyStroke(g, false);
				g.setColor(prevColor);
			}
		}
		// The pen icon is drawn even when there is no track.
		if (penMode) {
			Image image = ImageLoader.get("pen.png");
			g.drawImage(image, left + Theme.handleSize, bottom - image.getHeight() - Theme.handleSize, 0);
		}
		return false;
	}

	public void drawCursor(Graphics g) {
		screenPoint[0] = pathPoint[0];
		screenPoint[1] = pathPoint[1];
		adjustPoint(screenPoint);
		interactionLock.applyStroke(g, true);
		if (active) {
			// The arrow color depends on active and thickLine; the third entry of pathPoint goes
			// through unconverted.
			if (thickLine) Theme.arrow.draw(g, screenPoint[0], screenPoint[1], pathPoint[2], true, 0xF00000);
			else Theme.arrow.draw(g, screenPoint[0], screenPoint[1], pathPoint[2], true, 0xF000);
		} else {
			Theme.arrow.draw(g, screenPoint[0], screenPoint[1], pathPoint[2], true, 0);
		}
		interactionLock.applyStroke(g, false);
	}

	// Draw the layer at the given offset, then the target point when active.
	public void drawAt(Graphics g, int x, int y) {
		draw(g, true, x, y);
		if (track != null && active) {
			TrackPoint target = track.getTarget();
			if (target != null) {
				screenPoint[0] = target.x - x;
				screenPoint[1] = target.y - y;
				adjustPoint(screenPoint);
				interactionLock.applyStroke(g, true);
				g.drawImage(Theme.waypoint, screenPoint[0] - Theme.margin, screenPoint[1] - Theme.margin, Graphics.LEFT | Graphics.TOP);
				interactionLock.applyStroke(g,false);
			}
		}
	}

	/** Return the square of the distance between two points, capped at 2000000000. */
	protected static int squaredDistance(int x1, int y1, int x2, int y2) {
		// Long arithmetic keeps the squares from overflowing before the cap: dx 50000 gives 2.5e9,
		// returned as 2000000000.
		long dx = x1-x2, dy = y1-y2;
		long dsq = dx*dx + dy*dy;
		return dsq > 2000000000L? 2000000000: (int) dsq;
	}
	
	protected boolean isOnScreen(TrackPoint point) {
		return isVisible(point, getViewX(), getViewY());
	}

	/** Return whether the given point is within the screen boundaries, with tolerance when rotated. */
	protected boolean isVisible(TrackPoint tp, int ox, int oy) {
		if (OrientationTracker.rotation == 0 || OrientationTracker.rotation == 3) {
			return tp != null && tp.x >= ox && tp.x <= ox + width && tp.y >= oy && tp.y <= oy + height;
		} else {
			// When rotated, x is widened and y narrowed by tolerance, as updatePath pads x and
			// shrinks y.
			return tp != null && tp.x >= ox - tolerance && tp.x <= ox + width + tolerance &&
			tp.y >= oy + tolerance && tp.y <= oy + height - tolerance; 
		}
	}

	public int getPadding(int x, int y) {
		return 0;
	}

	public void reset() {	}

	public MapElement getTrack() {
		return track;
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
}
