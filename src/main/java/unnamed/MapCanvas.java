/*
 * Shows a tiled map and keeps it in step with GPS fixes, touch, pinch and key input and a stack of
 * drawing layers. openMap is the way in: it checks and sets the paused flag, closes the old map
 * and swaps mapData. On the first load it creates the MapView and the guidance, route and cursor
 * layers. Only then does it clear unloaded, and most input and paint paths do nothing until that
 * happens. onInputEvent runs position updates inside a syncCount guard. closeMap and routeToTarget
 * raise unloaded or busy and then wait on this object's monitor until that count drops to zero.
 * paintMap draws the splash layer until a map is ready, then the map, the overlays, the reticle
 * and the download area, in that order.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

public class MapCanvas extends BaseLayer implements PositionListener, MapController {
	
	/**
	 * Raised by openMap while a different map is being swapped in and by routeToTarget while a
	 * track loads. onInputEvent leaves its guarded block at once while this is set.
	 */
	private boolean busy;
	/**
	 * Set by a drag longer than 50 px, or when following is asked for while the reticle is hidden.
	 * The next release clears it and claims the event, and that release may start a fling.
	 */
	private boolean recenterPending;
    /**
     * Created once, by the first openMap that finds a map of type 131. Until then getDistance
     * returns 0.
     */
    private NmsClient navigator;
	
	/**
	 * Starts true and is cleared only at the end of a successful openMap. closeMap and clearRoute
	 * set it again.
	 */
	boolean unloaded = true;
	/**
	 * Number of onInputEvent calls inside their guarded switch. It is changed only under this
	 * object's monitor, and closeMap and routeToTarget wait until it reaches zero.
	 */
	int syncCount = 0;
    /**
     * Guard that keeps repaintNow from re-entering itself while it services a repaint.
     */
    private boolean refreshing = false;
    private int defaultMode = 3;
    
    private int[] lastTouch = new int[2];
    private int[] touchStart = new int[2];
    /**
     * Cleared on every press and set by each pinch callback. onPointerReleased uses it so that a
     * plain tap-release while following stops following, while a release after a pinch does not.
     */
    private boolean dragging;
    /**
     * While this is set, openMap returns false without work and onKeyDown ignores keys.
     */
    protected boolean paused = false;
    
    /**
     * Set when zoomAt or fling starts an animation. While it is set, neither method starts another
     * one.
     */
    boolean scrolling=false;
    
    /**
     * offMap value from the previous updateGpsPosition call, so the off-map message line changes
     * only on a transition.
     */
    private boolean outOfMap = false;
    
    Runnable repaintTask = new RepaintTask(this);
    KeyListener uiHost;
    
    protected Timer timer;

    protected TrackRouteLayer routeOverlay;
	protected CursorLayer cursorLayer;
	protected GuidanceLayer guidanceLayer;
	private GpsTracker gpsTracker;
    protected MapView mapView;

	/**
	 * True when the last accepted type-1 fix mapped to a pixel of the loaded map. setFollow can
	 * switch following on only while it is true.
	 */
	protected boolean fixOnMap;	
	protected boolean layerVisible;

	/**
	 * Last known position, taken from valid GPS fixes, projected points or the view centre.
	 * openMap uses it to place a new map when no position is passed in.
	 */
	protected Position lastPosition;
	private MapElement pendingLocation;
    
	protected SplashLayer splashLayer;
	protected GpsLayer gpsLayer;
	protected DownloadArea downloadArea;
    
    protected MapObject currentRoute;
    protected TapEvent mapData;
    /**
     * One scale ratio per route level, measured against the current map data. It is rebuilt by
     * computeLevelScales and dropped when a different map opens without reload.
     */
    protected float[] levelScales;
    /**
     * Running key-repeat task. There is at most one; scheduleKeyRepeat creates it only while this
     * is null.
     */
    protected Animation animation;

	
    public MapCanvas(KeyListener parent)
    {
    	uiHost = parent;
        this.timer = new Timer();
        this.gpsTracker = new GpsTracker(this);
		// Display size defaults to the view size. When the display is not full, a positive forced
		// width or height replaces it: forcedWidth 0 and forcedHeight 600 on a 480x800 view give
		// 480x600.
		int h = getViewHeight(), w = getViewWidth();
        
        if (!GuiMaster.fullDisplay)
        {
			
            h = (DisplaySettings.forcedHeight > 0) ? DisplaySettings.forcedHeight : h;
            w = (DisplaySettings.forcedWidth > 0) ? DisplaySettings.forcedWidth : w;
        }
        
        DisplaySettings.setSize(w, h, null);
        
        // Theme Konfiguration anwenden
        Theme.apply((DeviceInfo.getInstance()).getDisplayConfig(w,h));
        
        splashLayer = new LogoSplash(this, "l_logo.png", null, w, h);

		this.gpsLayer=new ReticlePane();
		
		downloadArea=new DownloadAreaLayer(this);
		// the route overlay follows a change once a map is open
		OptionStore.getInstance().register("auto track mode", "2", new OptionItem(0x2, 3, 2, null,
				new OptionChoices(DefaultOptions.autoTrack), "Auto-Track Modus", key -> {
					if (routeOverlay != null) {
						updateAutoTrack();
						requestRepaint();
					}
				}));
    }
    
	@Override
	public boolean isReady() {		
		// Ready needs both loaded map data and a completed open. closeMap nulls mapData and sets
		// unloaded, so either one alone means not ready.
		return this.mapData!=null && !unloaded;		
	}

	@Override
	public boolean isMapUnloaded()
	{
		return !isReady();
	}

	@Override
	public MapObject[] getPoints()
	{
		return new MapObject[]{this.currentRoute};
	}

	@Override
	public void requestRedraw()
	{
		requestRepaint();
	}

	/**
	 * Returns null while no map is open or when there is no position. Otherwise it returns what
	 * mapData.toPixelIfInside gives, and a null result makes onInputEvent treat the fix as
	 * invalid.
	 */
	private int[] toMapPixel(Position p) {
		return (!this.unloaded && p != null) ? this.mapData.toPixelIfInside(p) : null;
	}
	
	/**
	 * Moves the view anchor to the given pixel first. Only if setLocation reports no move,
	 * including after an exception, is the position handed to projectPosition instead.
	 */
	public void moveToLocation(int[] pos, Position position) {
		if(!this.setLocation(pos)) {
			projectPosition(position);
		}
	}
    
	@Override
	public int[] projectPosition(Position p) {
	      
	      try{
	    	  // Recorded before the view check, so the position is kept even while no view exists
	    	  // and the method returns null.
	    	  this.lastPosition = p;
	    	  
	    	  if(mapView!=null) return mapView.projectPoint(p);
	   	  
	      } catch (Exception e) {
	    	ErrorLog.logError("0060 Set Location falied", e);
	      }
	      return null;
	}
    
	/**
	 * Returns false when moveAnchorInternal reports no move, and also when it throws, as it would
	 * with no view or an array shorter than two.
	 */
	public boolean setLocation(int[] pos) {
	   boolean moved = false;   
	   try{
		  moved = this.mapView.moveAnchorInternal(pos[0], pos[1],false);
	   } catch (Exception e) {
		 ErrorLog.logError("0060 Set Location falied", e);
	   }	   
	   return moved;
	}


	@Override
	public int getDistance(Position p) {
		try {
			if(navigator!=null){			   
				return navigator.distanceTo(p);
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
    
	/**
	 * While following GPS the view centre is ignored and the last fix is returned. Otherwise a
	 * valid centre replaces lastPosition first.
	 */
	@Override
	public Position getPosition() {
        if (this.mapView != null) {
           Position p = mapView.getCenterPoint();
           if (!this.gpsLayer.isVisible() && p != null && p.isValid()) {
        	   this.lastPosition = p;
           }
        }
		return this.lastPosition;
    }
    
    @Override
    public void setDownloadAreaOpen(boolean visible) {
    	
    	// The host's floating menu is shown or hidden together with the area.
    	this.downloadArea.setOpen(visible);
        this.uiHost.setFloatingMenu(visible);
    }

	@Override
	public boolean isDownloadAreaActive() {		
		// An area too large for the server is closed, with its floating menu, and an info
		// message. The return value is its visibility after that.
		if(downloadArea.isTooLarge()) {
			Dialogs.showInfo("Info - ","Download-Bereich f\u00fcr Serverkapazit\u00e4t zu gro\u00df (max 50x50km)!");
			setDownloadAreaOpen(false);
		}
		return downloadArea.isVisible();
	}
    
	@Override
	public Position[] getDownloadAreaCorners() {
		return new Position[] {downloadArea.getStart(), downloadArea.getEnd()};
	}

    @Override
    public boolean isPositionOnMap()
    {
		return fixOnMap;
	}

    /**
     * The first argument is true when the fix lies outside the loaded map: callers pass
     * !fixOnMap. Only then is the tracker started, and only if the host reports GPS. outOfMap
     * remembers the last argument, so the message is shown or cleared only when that state
     * changes.
     */
    public void updateGpsPosition(boolean offMap, Position position) {
    	if (offMap){
    		if(this.uiHost.isShowingSatellites()){
    			// Position and active flag are written before start so that the tracker begins
    			// with this fix.
    			this.gpsTracker.position = position;
    			this.gpsTracker.active = true;   			
    			this.gpsTracker.start();
    		}
		}else{
    		this.gpsTracker.pending = null;
    	}
    	if(outOfMap!=offMap){
    		if(offMap){
    			this.uiHost.showLine("GPS Position außerhalb der Karte!", 1);
    		}else{
    			this.uiHost.showLine(null, 1);
    		}
    		outOfMap=offMap;
    	}
	}

	/**
	 * Turns a position event into map state: it records valid fixes, updates the off-map message
	 * and tracker, and for event type 1 switches the reticle, rotation and centring. Event types 2
	 * and 3 clear the fix state, and type 3 also hides the reticle and turns the map north up.
	 */
	@Override
	public void onInputEvent(EventSource source, GpsFix gpsData) {
    	
        boolean valid = true;
        
        if (source != null) {
           int eventType = source.getEventType();
           Position gpsPosition;

           if (gpsData != null) {
              gpsPosition = gpsData.getPosition();
           } else {
              gpsPosition = null;
           }

           // A fix outside the loaded map, or any fix while no map is open, gives no pixel. It is
           // then invalid: lastPosition keeps its old value, but the event is still handled below.
           int[] point = this.toMapPixel(gpsPosition);
           if (point == null) {
              valid = false;
           }

           if (valid) {
              this.lastPosition = gpsPosition;
           }

           // With no map open and no load in progress, the only effect is clearing the off-map
           // message.
           if (!this.busy && this.unloaded) {
              this.updateGpsPosition(false, null);
           } else {
              // Only one update runs at a time. An event that arrives during another update, a
              // load, a route change or a close is dropped, not queued.
              synchronized (this) {
                 if (this.syncCount > 0 || this.mapView == null || this.unloaded || this.busy) {
                    return;
                 }
                 // Counted inside the monitor so that a closeMap waiting on it sees this update
                 // before it tears down the view.
                 ++this.syncCount;
              }

              try {
                 switch (eventType) {
                 case 1:
                    if (gpsPosition != null) {
                       boolean wasValid = this.fixOnMap;
                       this.fixOnMap = valid;

                       boolean gpsAvailable = this.uiHost.isShowingSatellites();

                       if (!this.fixOnMap) {
                          this.updateGpsPosition(true, gpsPosition);
                       } else {
                          this.updateGpsPosition(false, gpsPosition);
                       }

                       // While the view is loaded and still drawing, a change of fixOnMap is
                       // undone. Layers and centring are left alone until a later fix arrives
                       // outside drawing.
                       if (this.mapView.isLoaded() && this.mapView.isDrawing()) {
                          if (wasValid != this.fixOnMap) {
                             this.fixOnMap = wasValid;
                          }
                       } else {
                          // Entering the map with satellites shown turns following on. Leaving the
                          // map only clears layerVisible; the reticle is hidden just below.
                          if (wasValid != this.fixOnMap) {
                             if (this.fixOnMap) {
                                if (gpsAvailable && this.gpsLayer != null) {
                                   this.gpsLayer.setVisible(true);
                                }
                             } else {
                                this.layerVisible = false;
                             }
                          }

                          // Each off-map fix hides the reticle, resets the rotation to zero and
                          // refreshes the view.
                          if (!this.fixOnMap) {
                             if (this.gpsLayer != null) {
                                this.gpsLayer.setVisible(false);
                             }

                             OrientationTracker.setRotation(0);
                             this.mapView.refresh();
                          }

                          // The map is recentred on the fix only while following, and the position
                          // icon is set to state 2.
                          if (point!=null && this.gpsLayer.isVisible()) {
                             this.moveToLocation(point, gpsPosition);
                             TrackMapActivity.posIcon.set(2);
                          }
                       }
                    }
                    break;
                 // The fix is marked off the map, but the reticle and rotation are left as they
                 // are.
                 case 2:
                    this.updateGpsPosition(false, null);
                    this.fixOnMap = false;
                    break;
                 case 3:
                    this.updateGpsPosition(false, null);
                    this.fixOnMap = false;
                    this.layerVisible = false;
                    if (this.gpsLayer != null) {
                       this.gpsLayer.setVisible(false);
                    }
                    OrientationTracker.setRotation(0);
                    this.mapView.refresh();
                    this.gpsTracker.pending = null;
                    break;
                 default:
                    break;
                 }
              } finally {
                 // Decrementing and notifying under the monitor wakes one thread waiting in
                 // closeMap or routeToTarget.
                 synchronized (this) {
                    --this.syncCount;
                    this.notify();
                 }
              }
           }
        }
    }

	@Override
	public int getZoomBase() {		
		return 0;
	}

	@Override
	public void setMode(int mode, int value) {
		// key 1: the light mode that the SENSOR and NACHT icons switch: 0 sensor, 1 day, 2 night
		// (the map drawn dark); getStatus keeps the mode that ends the night
		if (mode == 1) {
			night = value == 2;
			// lightMode keeps the last non-night value. After setMode(1, 0) and then setMode(1,
			// 2), night is true and getStatus returns 0.
			if (!night) lightMode = value;
			requestRepaint();
		}
		// key 1000: the angle icon's map rotation mode, as the option "map rotation" (0 none,
		// 1 north/south, 2 all directions); without rotation the map turns back north up
		if (mode == 1000) {
			OrientationTracker.setState(value);
			if (value == 0 && OrientationTracker.getRotation() != 0 && mapView != null) {
				OrientationTracker.setRotation(0);
				mapView.refresh();
			}
			requestRepaint();
		}
	}

	private int lightMode = 1;
	private boolean night;

	@Override
	public void setMode(int mode) {
		if (mapView != null) mapView.mode = mode;
	}

	@Override
	public void setScaleLimit(int limit) {
		// The GUI passes its icon bar height, no scale number: the route level stays as opened.
	}
	
	@Override
	public int getStatus(int key) {
		// key 1: the light mode that ends the night mode (NACHT icon off)
		return lightMode;
	}
    
	@Override
	public void showLayer(TrackPoint point, boolean animated)
    {
        // A null point centres the view on pixel 0,0.
        if (point == null) this.moveTo(0, 0, animated);
       
        else moveTo(point.x, point.y, animated);
    }
	
	
	@Override
	public boolean isLocked() {
		return (this.gpsLayer!=null) ? this.gpsLayer.isVisible() : false;
	}
	
	public void moveTo(int x, int y, boolean animated) {
		 if (this.mapView != null) {
            this.mapView.setPointerDrag(x, y, animated);
         }
	}
	
	/**
	 * setOverlay and removeOverlay both hand the track to routeToTarget. Only the zoomToFit flag
	 * differs, true here.
	 */
	@Override
	public void setOverlay(MapElement track) {
		this.routeToTarget(track, false, true);		
	}
	
	@Override
	public void removeOverlay(MapElement track) {
		this.routeToTarget(track, false, false);		
	}
	
	@Override
	public boolean isMoving() {
		return this.guidanceLayer != null && this.guidanceLayer.isActive();		
	}
	
	/**
	 * When saving an active guidance track, a DownloadTask with an empty name is started before
	 * the layer is disabled, reset and deselected.
	 */
	@Override
	public void endTrackEdit(boolean save) {
		if (this.guidanceLayer != null) {
			if(save && guidanceLayer.isActive()){
				new DownloadTask(this, "").start();
			}
            this.guidanceLayer.setEnabled(false);
            this.guidanceLayer.reset();
            this.guidanceLayer.setStatus(0);
            if(this.guidanceLayer.getTrack()!=null) this.guidanceLayer.getTrack().clearSelection();
            AppRegistry.getInstance().getDisplay().refresh();
         }
		
	}
	
	@Override
	public int getLevelIndex() {
		// Level index of the current route, or 0 for any other map object or none.
		return (currentRoute instanceof RouteObject) ? ((RouteObject)currentRoute).getIndex() : 0;
	}
	
	@Override
	public TapEvent getMapData() {
		return this.mapData;
	}
	
	@Override
	public MapObject getCurrentMap() {
		return this.currentRoute;
	}

	/**
	 * Key repeat with a 25 ms interval.
	 */
	protected void startKeyRepeat(int key, int delay) {
		scheduleKeyRepeat(key, delay, 25);
	}

	/**
	 * The cursor is disabled while a key repeats. A second held key does not replace a running
	 * task.
	 */
	protected void scheduleKeyRepeat(int key, int delay, int interval) {
		if (this.cursorLayer != null) {
			this.cursorLayer.setEnabled(false);
		}
		if (animation == null && timer != null) {
			animation = new Animation(this, key, delay, interval);
		}
	}

	// Stops the key repeat task and reports whether it had already fired
	protected boolean stopKeyRepeat() {
		if (cursorLayer != null) {
			cursorLayer.setEnabled(true);
		}
		boolean fired;
		if (animation != null && timer != null) {
			fired = animation.fired;
			animation.cancel();
			// The key arrow is hidden only when a repeat task existed. This path dereferences
			// mapView, which exists whenever a task could have been created.
			mapView.showKeyArrow = false;
			animation = null;
			requestRepaint();
		} else {
			fired = false;
		}
		return fired;
	}

	// Sets the paused flag and returns its previous value
	protected synchronized boolean setPaused(boolean paused) {
		boolean wasPaused = this.paused;
		this.paused = paused;
		return wasPaused;
	}

	/**
	 * Builds one ratio per route level from mapData.getScaleRatio of that level's map. A route
	 * with three levels gives a float[3]. Any other map object, no map data or an empty level list
	 * gives null and leaves levelScales unchanged.
	 */
	public float[] computeLevelScales() {
		if (currentRoute instanceof RouteObject && mapData != null) {
			Vector levels = ((RouteObject) currentRoute).levels;
			int size = levels.size();
			if (size > 0) {
				levelScales = new float[size];
				for (int i = 0; i < size; i++) {
					levelScales[i] = (float) mapData.getScaleRatio(((LevelEntry) levels.elementAt(i)).map);
				}
				return levelScales;
			}
		}
		return null;
	}

	@Override
	public boolean showMap(MapObject map, MapObject previous, Position position) {
		return loadMap(map, position, false);
	}

	/**
	 * validate writes its message into the buffer and returns nonzero on failure. That message
	 * becomes the exception text, and sneakyThrow rethrows it, as well as the InterruptedException
	 * from openMap, without declaring or wrapping it.
	 */
	public boolean loadMap(MapObject map, Position position, boolean reload) {
		try {
			StringBuffer buffer = new StringBuffer();
			if (map.validate(buffer) != 0) {
				throw new Exception(buffer.toString());
			}
			return openMap(reload, map, position, 1);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Opens a map object in the view, re-centres, and returns true only when new map data was
	 * swapped in. It returns false when another open is still running or when the data equals the
	 * current data. scale is applied only when the view is not blank.
	 */
	public boolean openMap(boolean reload, MapObject map, Position position, int scale) throws InterruptedException {
		RouteObject route = null;
		boolean opened = false;
		// setPaused returns the previous flag, so a call made while another open is in progress
		// does nothing and returns false.
		if (!setPaused(true)) {
			splashLayer.showMessage(null, null);
			boolean wasFixOnMap = this.fixOnMap;
			MapObject current = this.currentRoute;
			TapEvent newMap;
			boolean sameRoute;
			if (map instanceof TapEvent) {
				newMap = (TapEvent) map;
				sameRoute = false;
			} else if (map instanceof RouteObject) {
				sameRoute = this.currentRoute != null && map.getId().equals(this.currentRoute.getId());
				// With neither a remembered nor a passed position, the route's scale limit is
				// raised to 999999.
				if (this.lastPosition == null && position == null) {
					((RouteObject) map).setScaleLimit(999999);
				}
				if (!map.equals(this.currentRoute)) {
					current = map;
				}
				newMap = current.getMapData();
			} else {
				sameRoute = false;
				newMap = null;
			}
			if (position instanceof TrackPoint) {
				MapElement.attachPoint((TrackPoint) position, newMap);
			}
			// Identical map data skips teardown and only projects the position, if it lies inside
			// the map.
			if (!newMap.equals(mapData)) {
				Snapshot snapshot;
				// A fresh open forgets the level scales and the fix state and hides the reticle. A
				// reload keeps them.
				if (!reload) {
					levelScales = null;
					this.fixOnMap = false;
					gpsLayer.setVisible(false);
					snapshot = null;
				} else if (splashLayer.background != null) {
					// On reload, a large scale jump is animated from a snapshot. A ratio of 2.0
					// lies outside 0.7 to 1.3 and scales the snapshot from 1.0 to 2.0; a ratio of
					// 1.1 shows no animation.
					float ratio = (float) mapData.getScaleRatio(newMap);
					if ((ratio > 1.3F || ratio < 0.7F) && !splashLayer.isVisible() && !splashLayer.busy) {
						MapView view = this.mapView;
						snapshot = view.renderTiles(1, true, splashLayer.background.buffer, false);
						if (snapshot != null) {
							view.loading = true;
							splashLayer.busy = true;
							splashLayer.setRepaint(repaintTask);
							splashLayer.startScaleAnimation(snapshot, 1.0F, ratio);
							splashLayer.setVisible(true);
						} else {
							splashLayer.setBlank(true);
							splashLayer.setBusy(false);
							requestRepaint();
						}
					} else {
						snapshot = null;
					}
				} else {
					snapshot = null;
				}
				busy = true;
				if (!unloaded) {
					if (guidanceLayer != null) {
						TrackPoint target = guidanceLayer.getTarget();
						// Guidance stays visible when its target lies inside the new map.
						// Otherwise closeMap hides it on a full close.
						if (target != null && newMap.contains(target)) {
							closeMap(reload, false);
						} else {
							closeMap(reload, true);
						}
					} else {
						closeMap(reload, true);
					}
				}
				mapData = newMap;
				if (current != null) {
					this.currentRoute = current;
				}
				// Reopening the same route by id restores the fix flag that a fresh open cleared
				// above.
				if (sameRoute) {
					this.fixOnMap = wasFixOnMap;
				}
				MapInfo info = newMap.getInfo();
				if (this.currentRoute instanceof RouteObject) {
					route = (RouteObject) this.currentRoute;
					splashLayer.showMessage("l_map.png", info.name + " " + route.getLevelName());
				} else {
					splashLayer.showMessage("l_map.png", info.name);
				}
				if (snapshot == null) {
					splashLayer.setVisible(true);
					requestRepaint();
				}
				MapView view = this.mapView;
				// The first load creates the view and its layers. routeOverlay must exist before
				// updateAutoTrack, which dereferences it.
				if (view == null) {
					view = new MapCanvasView(this, newMap, splashLayer);
					this.mapView = view;
					guidanceLayer = new MapGuidanceLayer(this, view, Theme.trackStyle);
					routeOverlay = new TrackRouteLayer(view, Theme.routeStyle, true);
					updateAutoTrack();
					this.cursorLayer = new CursorLayer();
				} else if (isLocked()) {
					this.mapView.setViewMode(newMap, OrientationTracker.getRotation());
				} else {
					this.mapView.setView(newMap);
				}
				if (!reload) {
					this.mapView.setActive(true);
					uiHost.setShowSatellites(true);
				}
				// Placement order: a passed position inside the map, then lastPosition inside the
				// map, then the map centre. A 2000x1000 map with neither position gets anchor
				// 1000,500.
				if (!view.isBlank()) {
					if (position != null && newMap.contains(position)) {
						int[] pos = newMap.toPixel(position);
						// A pixel at or past the width or height counts as outside, and the map
						// centre is used instead.
						if (pos[0] < newMap.width && pos[1] < newMap.height) {
							boolean animated = splashLayer.isAnimated() && reload;
							view.scrollToBlocking(pos[0], pos[1], animated);
							this.lastPosition = position;
						} else {
							view.moveAnchor(newMap.width / 2, newMap.height / 2);
						}
					} else if (this.lastPosition != null && newMap.contains(this.lastPosition)) {
						int[] pos = newMap.toPixel(this.lastPosition);
						if (pos[0] < newMap.width && pos[1] < newMap.height) {
							view.moveAnchor(pos[0], pos[1]);
						} else {
							view.moveAnchor(newMap.width / 2, newMap.height / 2);
						}
					} else {
						view.moveAnchor(newMap.width / 2, newMap.height / 2);
					}
					splashLayer.setBusy(false);
					splashLayer.setVisible(false);
					// unloaded is cleared only after the view is placed, so input and painting
					// start against a positioned map.
					unloaded = false;
					setScale(scale);
				} else {
					splashLayer.setBusy(false);
					splashLayer.setVisible(false);
					view.moveAnchor(0, 0);
					unloaded = false;
				}
				// An existing guidance track is routed again onto the new map data. The layer is
				// hidden during that call and then gets its old visibility back.
				if (guidanceLayer != null && guidanceLayer.getTrack() != null) {
					boolean visible = guidanceLayer.isVisible();
					guidanceLayer.setVisible(false);
					routeToTarget(guidanceLayer.getTrack(), true, false);
					guidanceLayer.setVisible(visible);
				}
				if (routeOverlay != null) {
					routeOverlay.setMap(mapData);
				}
				if (this.cursorLayer != null) {
					this.cursorLayer.setMap(mapData);
				}
				if (guidanceLayer != null && guidanceLayer.track != null) {
					TrackPoint target = guidanceLayer.track.getPoint(0);
					// When the first track point is named "Zielpunkt" (any case) and lies inside
					// the new map, the view moves there with animation.
					if (target != null && newMap.contains(target) && "Zielpunkt".equalsIgnoreCase(target.getName())) {
						showLayer(target, true);
					}
				}
				// cursorLayer is created on the first load above, so it exists on every path that
				// reaches this line.
				this.cursorLayer.redraw();
				view.loading = false;
				requestRepaint();
				busy = false;
				setPaused(false);
				if (!reload) {
					splashLayer.reset();
					computeLevelScales();
				}
				if (route != null) {
					// The menu counts levels from the other end: a route with 5 levels at index 1
					// selects entry 3.
					uiHost.selectMenu(route.getLevelCount() - route.getIndex() - 1);
					uiHost.setMapState(this, reload);
				}
				if (navigator == null) {
					MapObject[] found = RouteObject.findByType(131);
					if (found != null && found.length > 0) {
						navigator = new NmsClient(found[0].getMapData());
					}
				}
				opened = true;
			} else {
				// Same data: the cursor is redrawn and the view projects the position. The map is
				// not reloaded.
				if (position != null && newMap.contains(position)) {
					this.cursorLayer.redraw();
					this.mapView.projectPoint(position);
				}
				splashLayer.setVisible(false);
				splashLayer.setBusy(false);
				setPaused(false);
			}
		}
		return opened;
	}

	@Override
	public void stopTracking() {
		unloadMap(true);
	}

	@Override
	public void unloadMap(boolean hideGuidance) {
		// The whole Timer is cancelled, not only the repeat task, whenever a repeat is running.
		closeMap(false, hideGuidance);
		if (animation != null) {
			timer.cancel();
			animation = null;
		}
		busy = false;
	}

	public synchronized void closeMap(boolean reloading, boolean hideGuidance) {
		// Set before waiting, so onInputEvent returns early from its guarded block and no new
		// update can raise syncCount while the map is torn down.
		unloaded = true;
		gpsTracker.pending = null;
		// wait up to 40 x 100 ms for running position updates
		int retries = 40;
		int left;
		while (true) {
			if (this.syncCount <= 0) {
				left = retries;
				break;
			}
			left = retries - 1;
			if (retries <= 0) {
				break;
			}
			try {
				wait(100L);
				retries = left;
			} catch (InterruptedException e) {
				retries = left;
			}
		}
		// After 40 waits, or an interrupted wait on each try, the counter is forced to zero and
		// the failure is logged.
		if (left <= 0) {
			this.syncCount = 0;
			ErrorLog.log("MapCanvas sync. Error!");
		}
		if (mapView != null) {
			mapView.reset();
		}
		mapData = null;
		// A reload keeps the route, fix flag and active view for the map that follows. A full
		// close blanks the splash and drops the current route.
		if (!reloading) {
			fixOnMap = false;
			splashLayer.showMessage(null, null);
			splashLayer.setBlank(true);
			splashLayer.setVisible(true);
			if (mapView != null) {
				mapView.setActive(false);
			}
			gpsLayer.setVisible(false);
			if (hideGuidance && guidanceLayer != null) {
				guidanceLayer.setVisible(false);
			}
			currentRoute = null;
		}
	}

	/**
	 * Forces an immediate repaint. A call made while one is being serviced is skipped.
	 */
	final void repaintNow() {
		if (!refreshing) {
			refreshing = true;
			requestRepaint();
			serviceRepaint();
			refreshing = false;
		}
	}

	/**
	 * Option value 0 hides the route overlay. Value 1 shows it only when no guidance track is
	 * loaded, or when there is no guidance layer. Any other value, or a failed read, shows it.
	 * routeOverlay must already exist.
	 */
	private void updateAutoTrack() {
		boolean visible = false;
		try {
			switch (Settings.getInstance().getInt("auto track mode")) {
				case 0:
					break;
				case 1:
					if (guidanceLayer != null) {
						if (guidanceLayer.getTrack() == null) {
							visible = true;
						}
						break;
					}
					visible = true;
					break;
				default:
					visible = true;
					break;
			}
		} catch (Exception e) {
			visible = true;
		}
		routeOverlay.setVisible(visible);
	}

	protected void routeToTarget(MapElement track, boolean reopen, boolean zoomToFit) {
		if (mapView != null) {
			// With no map open, only a null track has an effect: it clears and hides the guidance
			// layer.
			if (unloaded) {
				if (track == null && guidanceLayer != null) {
					guidanceLayer.loadTrack(null);
					guidanceLayer.setVisible(false);
				}
			} else {
				// busy is raised before the wait for the same reason as unloaded in closeMap:
				// onInputEvent returns early while it is set, so syncCount can only fall.
				busy = true;
				synchronized (this) {
					// wait up to 40 x 100 ms for running position updates
					int retries = 40;
					while (true) {
						int left;
						if (this.syncCount > 0) {
							left = retries - 1;
							if (retries > 0) {
								try {
									wait(100L);
									retries = left;
									continue;
								} catch (InterruptedException e) {
									retries = left;
									continue;
								}
							}
						} else {
							left = retries;
						}
						if (left <= 0) {
							this.syncCount = 0;
							ErrorLog.log("MapCanvas sync. Error!");
						}
						break;
					}
				}
				// The track is bound to the current map data before the guidance layer loads it.
				if (mapData != null && track != null) {
					track.attach(mapData);
				}
				// If loading fails, an active or editing track is hidden unless the map is being
				// reopened, and the rotation is reset unless following GPS. If loading succeeds
				// and the track overlaps the map, fitting is posted to the UI thread.
				if (!guidanceLayer.loadTrack(track)) {
					if (!reopen && (guidanceLayer.isActive() || guidanceLayer.isEditing())) {
						guidanceLayer.setVisible(false);
						if (!gpsLayer.isVisible()) {
							OrientationTracker.setRotation(0);
						}
					}
					guidanceLayer.setEnabled(false);
				} else if (mapData != null && track != null && track.getPointCount() > 0 && mapData.overlaps(track.getBounds())) {
					UiThread.post(new RouteFitTask(this, reopen, track, zoomToFit));
				}
				if (track != null && track.isRoute()) {
					this.cursorLayer.selection = 0;
				}
				AppRegistry.getInstance().getDisplay().refresh();
				// updateAutoTrack runs after the track change because mode 1 depends on whether a
				// guidance track is loaded.
				busy = false;
				updateAutoTrack();
			}
		}
	}

	/**
	 * If the open map rejects the new size, tracking stops, an error dialog is shown and the
	 * IllegalArgumentException is rethrown. Without an open map, the size only goes to
	 * DisplaySettings.
	 */
	@Override
	public void onSizeChanged() {
		super.onSizeChanged();
		int w = getViewWidth();
		int h = getViewHeight();
		splashLayer.resize(w, h);
		if (this.mapView != null && !unloaded) {
			try {
				this.mapView.resize(w, h);
			} catch (IllegalArgumentException e) {
				stopTracking();
				requestRepaint();
				Dialogs.showError("Display", "Die aktuelle Karte unterst\u00fctzt nicht die Displayabmessungen!");
				throw e;
			}
		} else {
			DisplaySettings.setSize(w, h, null);
		}
	}

	/**
	 * The anchor and zoom are captured before the animation starts, and the cursor stays disabled
	 * while it runs.
	 */
	public void zoomAt(int x, int y) {
		if (!scrolling) {
			scrolling = true;
			int centerX = this.mapView.getAnchorX();
			int centerY = this.mapView.getAnchorY();
			int zoom = getZoom();
			MapView view = this.mapView;
			this.cursorLayer.setEnabled(false);
			startAnimation(new ZoomAnimation(this, 0, 0, 0, 0, 40, 600, 2, true, x, centerX, zoom, y, centerY, view));
		}
	}

	public void fling(float dx, float dy, float speedX, float speedY) {
		if (!scrolling) {
			scrolling = true;
			cursorLayer.setEnabled(false);
			// The axis with the larger squared drag distance sets the speed that is used.
			boolean horizontal = dx * dx > dy * dy;
			// The factor is 0.7 times the speed divided by the scale, capped at 2/scale. A speed
			// of 1.0 at scale 2 gives 0.35; a speed of 4 at scale 1 gives 2.8, which is capped to
			// 2.0.
			float factor = (horizontal ? speedX : speedY) * 0.7F > 2.0F ? 2.0F / mapView.currentScale() : 0.7F * (!horizontal ? speedY : speedX) / mapView.currentScale();
			int centerX = mapView.getAnchorX();
			int centerY = mapView.getAnchorY();
			// The start time is set 30 ms in the past.
			long start = Clock.currentTime() - 30L;
			FlingAnimation flingAnimation = new FlingAnimation(this, 0, 0, 0, 0, 30, 600, 2, true, start, factor, horizontal, dy, dx, centerX, centerY);
			startAnimation(flingAnimation);
		}
	}

	private boolean isNear(int x1, int y1, int x2, int y2, int tolerance) {
		// Strict comparison on each axis: with a tolerance of 40, points 39 px apart count as near
		// and points 40 px apart do not.
		return Math.abs(x1 - x2) < tolerance && Math.abs(y1 - y2) < tolerance;
	}

	@Override
	public boolean onKeyHeld(int key) {
		boolean handled;
		// Key repeat starts after 750 ms, but not while a guidance track is active or being
		// edited.
		if (!unloaded && !guidanceLayer.isActive() && !guidanceLayer.isEditing()) {
			startKeyRepeat(key, 750);
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public boolean onPointerPressed(int x, int y) {
		boolean handled = false;
		if (!unloaded) {
			dragging = false;
			if (downloadArea.isVisible()) {
				downloadArea.pressAt(x, y);
			}
			// The press is claimed only when the view accepts it. Guidance only sees presses the
			// view has accepted.
			if (mapView.onPress(x, y)) {
				if (this.guidanceLayer.isVisible() && this.guidanceLayer.isActive()) {
					this.guidanceLayer.pressAt(x, y);
				}
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onPointerReleased(int x, int y) {
		boolean handled;
		if (unloaded) {
			handled = false;
		} else {
			// The host is told the position and the cursor is re-enabled before the branches
			// below, on every release while a map is open.
			uiHost.setPosition(getPosition());
			this.cursorLayer.setEnabled(true);
			boolean repeated = stopKeyRepeat();
			if (downloadArea.isVisible() && downloadArea.releaseAt(x, y)) {
				handled = true;
			} else if (!gpsLayer.isVisible() && (repeated || recenterPending)) {
				recenterPending = false;
				if (!repeated && mapView != null && OrientationTracker.getRotation() == 0) {
					float speedX = Math.abs(getVelocityX());
					float speedY = Math.abs(getVelocityY());
					if (speedX > 0.1F || speedY > 0.1F) {
						fling(x - pointer.startX, y - pointer.startY, speedX, speedY);
					}
				}
				handled = true;
			} else if (guidanceLayer.isVisible() && guidanceLayer.isActive()) {
				guidanceLayer.releaseAt(x, y);
				requestRepaint();
				handled = true;
			} else if (isNear(pointer.startX, pointer.startY, x, y, 40)) {
				// map the tap into the rotated display
				switch (OrientationTracker.getRotation()) {
					// Rotation 3 mirrors both axes: with a forced size of 480x800, a tap at
					// 100,200 becomes 380,600. Rotations 5 and 6 swap the axes.
					case 3:
						x = DisplaySettings.forcedWidth - x;
						y = DisplaySettings.forcedHeight - y;
						break;
					case 5:
						{
							int rotated = DisplaySettings.forcedHeight - x;
							x = y;
							y = rotated;
							break;
						}
					case 6:
						{
							int rotated = DisplaySettings.forcedWidth - y;
							y = x;
							x = rotated;
							break;
						}
					default:
						break;
				}
				// A tap on the cursor confirms it. Otherwise, when not following and not rotated,
				// the map zooms at the tap shifted by the display offset.
				if (this.cursorLayer.hitTest(x, y)) {
					this.cursorLayer.confirm();
				} else if (!gpsLayer.isVisible() && mapData != null && OrientationTracker.getRotation() == 0) {
					zoomAt(DisplaySettings.getOffsetX() + x, DisplaySettings.getOffsetY() + y);
				}
				handled = true;
			} else {
				// Releasing after a plain press while following stops following. Otherwise the
				// view finishes its drag.
				if (gpsLayer.isVisible() && !dragging) {
					setFollow(false);
				} else {
					mapView.onRelease(x, y);
				}
				lastTouch[0] = x;
				lastTouch[1] = y;
				handled = false;
			}
		}
		return handled;
	}

	@Override
	public boolean onPinchStart(int x1, int y1, int x2, int y2) {
		boolean handled = false;
		if (!unloaded) {
			dragging = true;
			// The overlay flags of all three layers are switched off while the snapshot is
			// rendered and are restored afterwards, whether or not a pinch starts.
			boolean cursorOverlay = this.cursorLayer.overlayEnabled;
			boolean guidanceOverlay = guidanceLayer.overlayEnabled;
			boolean routeOverlayEnabled = routeOverlay.overlayEnabled;
			this.cursorLayer.overlayEnabled = false;
			guidanceLayer.overlayEnabled = false;
			routeOverlay.overlayEnabled = false;
			if (splashLayer != null && splashLayer.canPinch(x1, y1, x2, y2) && !splashLayer.isVisible()) {
				Snapshot snapshot = mapView.renderTiles(1, false, splashLayer.background.buffer, false);
				if (splashLayer != null) {
					try {
						splashLayer.busy = true;
						splashLayer.setRepaint(repaintTask);
						float[] scales = computeLevelScales();
						splashLayer.zoom = getZoom();
						splashLayer.level = getLevelIndex();
						splashLayer.startLevelAnimation(snapshot, scales);
						splashLayer.setVisible(true);
						splashLayer.startPinch(x1, y1, x2, y2);
					} catch (Exception e) {
						ErrorLog.logError("Fehler ", e);
					}
				}
			}
			this.cursorLayer.overlayEnabled = cursorOverlay;
			guidanceLayer.overlayEnabled = guidanceOverlay;
			routeOverlay.overlayEnabled = routeOverlayEnabled;
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onPinchEnd(int x1, int y1, int x2, int y2) {
		stopKeyRepeat();
		dragging = true;
		if (splashLayer.isVisible()) {
			splashLayer.finishPinch(x1, y1, x2, y2);
			// The level that the pinch animation ended on is applied through selectLevel.
			selectLevel(splashLayer.level);
		}
		return true;
	}

	@Override
	public boolean onPinchMove(int x1, int y1, int x2, int y2) {
		boolean handled = true;
		if (unloaded) {
			handled = false;
		} else {
			dragging = true;
			splashLayer.movePinch(x1, y1, x2, y2);
		}
		return handled;
	}

	@Override
	public boolean onPointerDragged(int x, int y) {
		if (!unloaded && !gpsLayer.isVisible() && !downloadArea.isGrabbed()) {
			this.cursorLayer.setEnabled(false);
			// A drag that moves a point of the edited track leaves the map where it is.
			if (!guidanceLayer.isMoving())
				mapView.onDragMove(x, y);
			if (guidanceLayer.isVisible() && guidanceLayer.isActive()) {
				guidanceLayer.dragAt(x, y);
			} else if (2500 < Geometry.squaredDistance(pointer.startX, pointer.startY, x, y)) {
				if (animation != null) {
					stopKeyRepeat();
				}
				recenterPending = true;
			}
		}
		// Always returns false, even when the drag moved the map.
		return false;
	}

	@Override
	public void setFollow(boolean follow) {
		if (!unloaded) {
			if (gpsLayer.isVisible()) {
				if (!follow) {
					TrackMapActivity.posIcon.clear(2);
					gpsLayer.setVisible(false);
					uiHost.setShowSatellites(false);
					guidanceLayer.setStatus(0);
					MapView view = this.mapView;
					int rotation = OrientationTracker.getRotation();
					if (rotation != 0) {
						Theme.rotationAnimation.setup(rotation, 0, view);
						startAnimation(Theme.rotationAnimation);
					}
					view.refresh();
				}
				// layerVisible mirrors the reticle after a request to stop following. A request to
				// keep following leaves the reticle as it is.
				layerVisible = gpsLayer.isVisible();
			} else {
				// Following is enabled only with a fix on the map.
				boolean enable = follow && fixOnMap;
				if (enable) {
					InteractionLock.clear();
					TrackMapActivity.posIcon.set(2);
				}
				gpsLayer.setVisible(enable);
				// Asked to follow before a fix is on the map: the first such fix turns following on.
				uiHost.setShowSatellites(follow);
				recenterPending = true;
			}
			guidanceLayer.setHighlight(false);
		}
	}

	private boolean preloadLevel(RouteObject route, int level, MapElement track) {
		// Preloads the level with its flag set to true and a value of 3000.
		return MapLoader.preload(route, level, track, true, 3000);
	}

	@Override
	public void zoomIn() {
		int zoom = getZoom();
		// Only zoom levels below 4 on a route zoom in, and the task runs on the calling thread.
		// With attribute bit 8 set, the level below the current index is preloaded first.
		if (zoom < 4 && this.currentRoute instanceof RouteObject) {
			RouteObject route = (RouteObject) this.currentRoute;
			int index = route.getIndex();
			ErrorLog.logDebug("cur " + index);
			Task task = new ZoomInTask(this, "Open Zoom Map", route, zoom);
			if (index > 0 && (route.attributes & 8) != 0) {
				preloadLevel(route, index - 1, getLayer());
			}
			task.run();
		}
	}

	@Override
	public void zoomOut() throws InterruptedException {
		// Zoom 4 goes to 2, and 2 goes to 1. At zoom 1 the route moves up one level and reopens:
		// always with bit 8, otherwise only when index+1 is available.
		if (getZoom() > 1) {
			setScale(getZoom() / 2);
			requestRepaint();
		} else if (this.currentRoute instanceof RouteObject) {
			RouteObject route = (RouteObject) this.currentRoute;
			int index = route.getIndex();
			ErrorLog.logDebug("cur2 " + index);
			if ((route.attributes & 8) != 0) {
				route.changeLevel(1);
				openMap(true, route.getMapData(), getPosition(), 1);
			} else {
				index++;
				if (MapLevels.isAvailable(index, true)) {
					route.changeLevel(1);
					openMap(true, route.getMapData(), getPosition(), 1);
				}
			}
		}
	}

	@Override
	public void selectLevel(int level) {
		if (this.currentRoute instanceof RouteObject) {
			RouteObject route = (RouteObject) this.currentRoute;
			int index = route.getIndex();
			Task task = new ZoomLevelTask(this, level);
			// With bit 8 set, a non-negative level is preloaded. Without it, moving to a higher
			// index that is not available hides the splash and stops before the task starts.
			if ((route.attributes & 8) != 0) {
				if (level >= 0) {
					preloadLevel(route, level, getLayer());
				}
			} else if (index < level && !MapLevels.isAvailable(level, true)) {
				splashLayer.setVisible(false);
				splashLayer.setBusy(false);
				requestRepaint();
				return;
			}
			task.start();
		}
	}
	
	@Override
	public MapElement getLayer() {		
		return (this.guidanceLayer==null) ? null : this.guidanceLayer.track;
	}
	
	@Override
	public void addOverlay(MapElement location) {
		
		// The location is stored even when no map is open. It is attached and drawn only when map
		// data and the route overlay exist.
		this.pendingLocation=location;
		
		if(this.mapData!=null && this.routeOverlay!=null){
			if(location!=null) location.attach(this.mapData);
			
			this.routeOverlay.setTrack(location); 
			
			this.routeOverlay.redraw();
		}		
	}
	
	@Override
	public void onPaint(Graphics g) {
		this.paintMap(g);
	}

	public void paintMap(Graphics g)
    {
		try
        {
            boolean gps = false;
            
            // The splash layer is drawn instead of the map while no map is open, no view exists or
            // the splash is animating.
            if(!this.unloaded && this.mapView != null && !this.splashLayer.busy) {
               if(this.splashLayer.isVisible())
               {
                  splashLayer.draw(g);
                  splashLayer.setRepaint(this.repaintTask);
               }
               else
               {
            	   MapView mapView = this.mapView;
                   int xOffset = DisplaySettings.getOffsetX();
                   int yOffset = DisplaySettings.getOffsetY();
                   // At zoom 1 with the signal flag set, the whole layer pass is wrapped in an
                   // InteractionLock lock and unlock.
                   boolean lock = GuiMaster.signalEnabled && this.getZoom() == 1;
                   boolean drawCursor, drawReticle;
                
                   if (lock) {
					   InteractionLock.lock(g);
				   }
                   if (!mapView.draw(g))
                   {
                      if(this.splashLayer.background!=null) this.splashLayer.background.drawBorder(g);
                   
                      if (lock) InteractionLock.unlock(g);	
                   }
                
				   // the night mode of a 3D map set (attribute 0x10, where NACHT shows) dims the map
				   if (night && currentRoute != null && (currentRoute.attributes & 0x10) != 0) {
					   InteractionLock.setArgbColor(g, 0xa0000018);
					   g.fillRect(0, 0, getViewWidth(), getViewHeight());
				   }
				   if(mapView.isReady()){
					
					   boolean gpsVisible = this.gpsLayer.isVisible();
                	   drawCursor = guidanceLayer.isVisible();
                	
                	   if (drawCursor) {
					      // The guidance layer's return value decides how the reticle is drawn
					      // below.
					      drawReticle = guidanceLayer.draw(g,false,xOffset,yOffset);
					   }else{
						  drawReticle=false;
					   }
                	                	
                	   if(this.routeOverlay!=null && this.routeOverlay.isVisible()){
                		   // While following, the route overlay uses draw. Otherwise it uses
                		   // drawAt with the display offset.
                		   if(gpsVisible){
                			   this.routeOverlay.draw(g, false,xOffset,yOffset);
                		   }else{
                			   this.routeOverlay.drawAt(g, xOffset, yOffset);
                		   }
                	   }                      
   
                       // The cursor is not drawn while a guidance track is active.
                       if(this.cursorLayer!=null && this.cursorLayer.isVisible() && !this.guidanceLayer.isActive()) this.cursorLayer.drawAt(g, xOffset, yOffset);                   
                    
                       // When guidance drew, the reticle appears only if the track is not
                       // partially loaded. When it did not, the reticle appears whenever
                       // following.
                       if (drawReticle) {
                          guidanceLayer.drawCursor(g);
                          if (!guidanceLayer.partialLoad) {
						     gps = gpsVisible;
					      }
                       } else {
                          gps = gpsVisible;
                       }
                                
                       if (gps)
                       {
                          ReticlePane reticle = (ReticlePane)this.gpsLayer;
                          if(lock) this.gpsLayer.setVisible(true);
                          // When guidance drew its own cursor, the reticle's centre is left out.
                          if (drawCursor && drawReticle) {
                             reticle.drawWithoutCentre(g);
                          } else {
                             reticle.draw(g);
                          }
                       }
                                       
                       if(this.downloadArea.isVisible()) this.downloadArea.draw(g);
                    
                       mapView.drawBorder(g);
					   if (lock){
					      InteractionLock.unlock(g);
					   }
                    
                       // Set only after a full pass with a ready view.
                       DisplaySettings.painted = true;
                   } else if (lock){
					   InteractionLock.unlock(g);
				   }
               }
            } else {
            	this.splashLayer.draw(g);
            }
        }
        catch (Throwable e)
        {
        	e.printStackTrace();
        	ErrorLog.logFatal("0061 Map paint failed!", e);
        }		
    }

    
	@Override
	public boolean onKeyUp(int keys) {
		 stopKeyRepeat();
	     return true;	
	}

	/**
	 * Keys are ignored while the view draws or an open is in progress, but still report handled.
	 * Without a view they are unhandled.
	 */
	@Override
	public boolean onKeyDown(int keys) {
		boolean handled = true;
		
		if (this.mapView != null) {
			if (!this.mapView.isDrawing() && !this.paused) {
				
				int keyValue = translateKey(keys);
				
				// Key 8 goes to the guidance layer while a track is active; otherwise it confirms
				// the cursor.
				if (keyValue == 8) {
								
					if (this.isMoving()) {
									this.guidanceLayer.onKey(keyValue, keys);
								} else {
									handled = this.confirmCursor();
								}
								
						
				}else {
					int res = this.mapView.computeStep(keyValue, keys);
					// A positive step means the view moved: the host gets the new position and
					// following stops. A negative step leaves the key unhandled.
					if(res>0){
						this.uiHost.setPosition(getPosition());
						this.setFollow(false);
					}else if(res<0) {
						handled=false;
					}
				}
			}
		} else {
			handled=false;
		}
		
		return handled;
	}

	@Override
	public boolean confirmCursor() {
		return cursorLayer!=null && cursorLayer.isVisible() ? cursorLayer.confirm() : false;
	}

	@Override
	public int getZoom()
    {
		// Without a view, the zoom is 1.
		return (this.mapView != null) ? this.mapView.currentScale() : 1;
    }

	/**
	 * Every layer is dereferenced, so this works only after the first openMap has created the view
	 * and layers.
	 */
	public void setScale(int scale){
		uiHost.setScale(scale);
		mapView.setScale(scale);
		guidanceLayer.setScale(scale);
		routeOverlay.setScale(scale);
		cursorLayer.setScale(scale); 
		gpsLayer.setScale(scale);
		downloadArea.setScale(scale);
	}
	
	@Override
	public void clearRoute() {

		// unloaded is set before stopTracking so that input and painting stop at once. closeMap
		// then waits for running updates.
		if (!unloaded) {
			unloaded = true;
			this.stopTracking();
			requestRepaint();
		}
		
		// The Timer is cancelled even when no map is open.
		if(this.timer!=null){
			this.timer.cancel();
			this.animation=null;
		}
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
		// Garbage collection runs the same teardown as clearRoute.
		clearRoute();
	}

	@Override
	public int getKind() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
