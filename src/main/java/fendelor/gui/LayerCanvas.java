/*
 * Stacks WidgetSurface layers in ascending z-order, paints them bottom-up, and passes key and
 * pointer events top-down until a layer consumes one. It also hosts one dialog: a layer whose
 * payload is a Dialog starts it through setAnimation. While that transition runs, paint drives its
 * entering or leaving frames, and the transitioning flag blocks normal layer painting, repaint
 * requests and key routing. On the two-argument pointer path, taps are mapped to key codes through
 * a three-by-three screen grid. Outside full-screen mode, the back and ok commands are turned into
 * key presses.
 */
package fendelor.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import unnamed.BaseLayer;
import unnamed.Command;
import unnamed.CommandListener;
import unnamed.Dialog;
import unnamed.DialogButton;
import unnamed.Drawable;
import unnamed.ErrorLog;
import unnamed.GestureDetector;
import unnamed.Graphics;
import unnamed.GuiMaster;
import unnamed.PayloadHost;
import unnamed.Viewport;
import unnamed.WidgetSurface;

public final class LayerCanvas extends Canvas implements CommandListener, Drawable, Viewport, Runnable, PayloadHost {

	/**
	 * Incremented by each construction; the value becomes instanceId, which toString prints.
	 */
	static int instanceCount;
	
	private static Command defaultCommand = GuiMaster.backCommand;
	private static Command okCommand = new Command("Ok", 4, 2);
	private Dialog animation;
	/**
	 * transitioning is set by paint while an entering dialog runs. pointerDown is set by the
	 * four-argument press and makes the two-argument handlers and dispatchKey skip their work
	 * until a drag or release clears it.
	 */
	protected boolean transitioning, animationRepeat, layoutDirty, pointerDown;
	public int pointerX, pointerY;
	public Dialog transitionAnimation;
	/** Forces a relayout on the first size change. */
	protected boolean firstSizeChange = true; 
	/**
	 * Mirrors layers.size() and is updated by addLayer, removeLayer and clearLayers; the event and
	 * paint loops iterate up to it.
	 */
	private int layerCount;
	private long lastClickTime;
	/**
	 * True for a tap within 250 ms of the previous one; that tap and its release are not
	 * dispatched. dispatchKey also sets it when the dialog consumes a key.
	 */
	private boolean pointerPressHandled;
	/**
	 * The layer that took the last press; later drags and releases go straight to it.
	 */
	private WidgetSurface activeLayer;
	private Vector layers;
	public int width, height;
	public GestureDetector gestures;
	/**
	 * X and y thresholds at one third and two thirds of the canvas size, used to map taps to key
	 * codes.
	 */
	private int leftZone, rightZone, topZone, bottomZone;

	public LayerCanvas() {
		setFullScreenMode(GuiMaster.fullDisplay);
		layers = new Vector();
		// Falls back to the display size when the canvas reports no size yet.
		width = getWidth() > 0 ? getWidth() : GuiMaster.getDisplay().getDisplay().getWidth(0);
		height = getHeight() > 0 ? getHeight() : GuiMaster.getDisplay().getDisplay().getHeight(0);
		gestures = new GestureDetector(this);
		
		// For 240x320 the zones are 80 and 160 across and 106 and 212 down.
		int zoneWidth = (width / 3);
		int zoneHeight = (height / 3);
		
		leftZone = zoneWidth;
		rightZone = zoneWidth * 2;
		topZone = zoneHeight;
		bottomZone = zoneHeight * 2;
		instanceCount++;
		instanceId = instanceCount;
		
		if(!GuiMaster.fullDisplay) {
			setCommandListener(this);
			addCommand(defaultCommand);
			addCommand(okCommand);
		}
	}
	
	@Override
	public boolean isFocused() {
		// The class implements PayloadHost, so this always returns isModal().
		return this instanceof PayloadHost ? ((PayloadHost)this).isModal() : false;
	}
	
	public void setAnimation(Object o) {
		setAnimation((Dialog)o, false);
	}
	
	/**
	 * While a transition runs, only null is accepted. Null clears both dialog fields without
	 * disposing anything. A non-null dialog is reopened, and it starts only if it is entering.
	 */
	public void setAnimation(Dialog a, boolean repeat) {
		if(!transitioning || a == null) {
			transitioning = false;
			transitionAnimation = null;
			this.animation = a;
			this.animationRepeat = repeat;
			if(a!=null) {
				this.animation.closed = false;
				startAnimation(a);
			}
		}
	}
	
	public Dialog getAnimation() {
		return animation;
	}
	
	@Override
	public boolean isVisible() {
		return transitionAnimation != null;
	}
		
	public boolean isAnimationRepeat() {
		return animationRepeat;
	}
	
	/**
	 * The fields stay set; paint clears transitionAnimation once the dialog no longer reports
	 * running.
	 */
	public void stopAnimation() {
		animationRepeat = false;
		if(animation!=null) {
			animation.dispose();
		}
		if(transitionAnimation!=null) {
			transitionAnimation.dispose();
		}
	}
		
	private void dispatchToLayers(Dialog except, Graphics g) {
		// Paints the layers above the topmost layer owned by except, from the bottom up, leaving
		// that layer and those below it unpainted.
		int start = 0;
		// When no layer belongs to except, start stays 0 and every layer is painted.
		for( int i = layers.size() - 1; i >= 0; --i ) {
			Object o = layers.elementAt(i);
			if(o instanceof BaseLayer && ((BaseLayer) o).getOwner() == except) {
				start = i + 1;
				break;
			}
		}
		for( int i = start; i < layers.size(); ++i ) {
			Object o = layers.elementAt(i);
			if(o instanceof BaseLayer) {
				((BaseLayer) o).paint(g);
			}
		}
	}	
	
	private void startAnimation(Dialog a) {
		
		// Only entering dialogs start. The current layers are painted into the dialog's own
		// painter before prepare, so the dialog begins from the present screen.
		if(a!=null && a.isEntering()) {
			
			a.attach(this);
			
			Graphics g = a.createPainter();
			
			if(g!=null) {
				// repaint layers
				paint(g);
				a.prepare(g);
			}
			
			transitionAnimation = a;
			transitionAnimation.frame = 0;
			GuiMaster.runOnUi(transitionAnimation);
		}
	}
	
	@Override
	public void onCommand(Command command, DialogButton button) {
		// Back becomes KEY_BACK; every other command, here ok, becomes key code -5.
		if(command == defaultCommand) { 
			keyPressed(WidgetSurface.KEY_BACK);
		} else {
			keyPressed(-5);
		}
	}
	
	@Override
	public int getViewWidth() {
		return width;
	}
	
	@Override
	public int getViewHeight() {
		return height;
	}
	
	public void relayout() {
		int zoneWidth = (width / 3);
		int zoneHeight = (height / 3);
			
		leftZone = zoneWidth;
		rightZone = zoneWidth * 2;
		topZone = zoneHeight;
		bottomZone = zoneHeight * 2;	
		
		// layoutDirty is cleared even when a layer throws, and the exception still reaches the
		// caller. Every element must be a WidgetSurface.
		try {
			for( int i = 0; i < layers.size(); ++i ) {
				((WidgetSurface)layers.elementAt(i)).relayout();
			}
		} catch(IllegalArgumentException iae) {
			throw iae;
		} finally {
			layoutDirty = false;
		}
	}

	@Override
	public void run() {
		requestRepaint();
	}
	
	@Override
	protected void keyPressed(int keyCode) {
		try {
		if(!transitioning && layers != null) {
			// Outside a transition the topmost layer gets the key first. During a transition the
			// dialog gets the key's game action instead. Any key press then restores backlight
			// level 2 unless the level is -1.
			for( int i = layerCount - 1; i >= 0; --i ) {
				WidgetSurface l = (WidgetSurface)layers.elementAt(i);

				if( l != null && l.handleKeyPressed(keyCode) ) {
					break;
				}
			}
		} else if(animation!=null) {
			animation.handleKey(getGameAction(keyCode));
		}
		if(GuiMaster.instance != null && GuiMaster.instance.backLight != null && GuiMaster.instance.backLight.getLevel() != -1) {
			GuiMaster.instance.backLight.setLevel(2);
		}
		} catch(Throwable e) {
			ErrorLog.logError("key err", e);
		}
	}


	@Override
	protected void keyReleased(int keyCode) {
		// Releases are not routed during a transition, and no dialog receives them.
		if(!transitioning && layers != null) {
			for( int i = layerCount - 1; i >= 0; --i ) {
				WidgetSurface l = (WidgetSurface)layers.elementAt(i);

				if( l.handleKeyReleased(keyCode) ) {
					break;
				}
			}
		}
	}
	
	protected void dispatchKey(int keyCode) {
			// Repeats go only to the active layer when there is one. During a transition the
			// dialog gets the raw key code, and a consumed key marks the press as handled so that
			// its release is skipped.
			if(!pointerDown) {
				if(!transitioning && layers != null) {
					if(activeLayer != null)
						activeLayer.handleKeyRepeated(keyCode);
					else
						for( int i = layerCount - 1; i >= 0; --i ) {
							WidgetSurface l = (WidgetSurface)layers.elementAt(i);
			
							if( l.handleKeyRepeated( keyCode) ) break;
					}
				} else if(animation!=null) {
					if(animation.handleKey(keyCode)) {
						pointerPressHandled = true;
					}
				}
			}
	}	
	
	@Override
	protected void pointerPressed(int x, int y, int bx, int by) {
		// Setting pointerDown makes the two-argument handlers skip their work until a drag or
		// release clears it. During a transition without a transition dialog, the layers still
		// receive the press.
		pointerDown = true;
		activeLayer = null;
		if(layers != null) {
			if(!transitioning) {
				for( int i = layerCount - 1; i >= 0; --i ) {
					WidgetSurface l = (WidgetSurface)layers.elementAt(i);

					if( l.handlePointerPressed(x, y, bx, by) ) {
						activeLayer = l;
						return;
					}
				}

			} else {
				if(transitionAnimation == null) {
					for( int i = layerCount - 1; i >= 0; --i ) {
						WidgetSurface l = (WidgetSurface)layers.elementAt(i);

						if( l.handlePointerPressed(x, y, bx, by) ) {
							activeLayer = l;
							return;
						}
					}
				} else {
					transitionAnimation.handlePointerPressed(x, y, bx, by);
				}
			}
		}
	}
	
	@Override
	protected void pointerPressed(int x, int y) {
		gestures.onPointerPressed(x, y);
		
		if(!pointerDown) {
			long now = System.currentTimeMillis();
			// A second tap within 250 ms is treated as handled: no layer, dialog or key receives
			// it.
			pointerPressHandled = now - lastClickTime < 250;
			lastClickTime = now;
			activeLayer = null;
			if(layers != null) {
				pointerX = x;
				pointerY = y;
				if(!pointerPressHandled) {
					if(!transitioning) {
						for( int i = layerCount - 1; i >= 0; --i ) {
							WidgetSurface l = (WidgetSurface)layers.elementAt(i);

							if( l.handlePointerPressed(x, y) ) {
								activeLayer = l;
								break;
							}
						}
					} else {
						if(transitionAnimation != null) {
							transitionAnimation.handlePointerPressed(x, y);
						}
					}
					if(GuiMaster.instance != null && GuiMaster.instance.backLight.getLevel() != -1) {
						GuiMaster.instance.backLight.setLevel(2);
					}
					
					// map the tapped screen zone to a key code
					int k = 1;
					int zone;
	
					if(x < leftZone) {
						zone = 2;
					} else if(x > rightZone) {
						zone = 5;
					} else {	
						zone = 0;
					}
					// Worked for 240x320: (40,150) gives key 2; (200,150) gives 5; (120,300) gives
					// 6; (120,50) keeps 1; (120,150) yields 0, which is sent as 8; and (40,50) is
					// dropped because side taps must fall within the middle band.
					if(zone == 0) {
						if(y >= topZone) {
							if(y > bottomZone) {
								k = 6;
							} else {
								k = zone;
							}
						}
					} else {
						if(y < topZone || y > bottomZone) {
							return;
						}
						k = zone;
					}
					
					if(k != 0)
						dispatchKey(k);
					else
						dispatchKey(8);
				}
			}
		}
	}
	
	@Override
	protected void pointerDragged(int x, int y, int bx, int by) {
		if(activeLayer != null) {
			activeLayer.handlePointerDragged(x, y, bx, by);
		} else {
			for( int i = layerCount - 1; i >= 0; --i ) {
				WidgetSurface l = (WidgetSurface)layers.elementAt(i);
				if(l.handlePointerDragged(x, y, bx, by)) break;
			}
		}
		
		// A transition dialog also receives the drag. Clearing pointerDown lets the two-argument
		// handlers resume.
		if(transitioning && transitionAnimation != null) {
			transitionAnimation.handlePointerDragged(x, y, bx, by);
		}
		
		if(pointerDown) {	
			pointerDown = false;
		}
	}
	
	@Override
	protected void pointerReleased(int x, int y) {
		gestures.onPointerReleased(x, y);
		if(pointerDown) {
			// A release after a four-argument press is routed as a drag with -1 offsets, which
			// also clears pointerDown; no layer receives a release.
			pointerDragged(x, y, -1, -1);
			pointerDown = false;
		} else {
			
			if(!pointerPressHandled) {
				if(activeLayer != null) {
					activeLayer.handlePointerReleased(x, y);
				} else {
					for( int i = layerCount - 1; i >= 0; --i ) {
						WidgetSurface l = (WidgetSurface)layers.elementAt(i);

						if( l.handlePointerReleased(x, y) ) break;
					}
				}

				if(transitioning && transitionAnimation != null) {
					transitionAnimation.handlePointerReleased(x, y);
				}
			}

			// Reset on every release, so only the tap that set it is skipped.
			pointerPressHandled = false;
		}
	}
	
	@Override
	protected void pointerReleased(int x, int y, int bx, int by) {
		// Unlike the two-argument form, this runs regardless of pointerDown or a double tap.
		if(activeLayer != null) {
			activeLayer.handlePointerReleased(x, y, bx, by);
		} else {
			for( int i = layerCount - 1; i >= 0; --i ) {
				WidgetSurface l = (WidgetSurface)layers.elementAt(i);
				if(l.handlePointerReleased(x, y, bx, by)) break;
			}
		}	
	}
	
	@Override
	protected void pointerDragged(int x, int y) {
		gestures.onPointerDragged(x, y);

		// The whole chain that follows runs only when pointerDown is false. A running interactive
		// transition dialog takes drags ahead of the layers.
		if(!pointerDown)
		if(transitioning && transitionAnimation != null && transitionAnimation.isRunning() && transitionAnimation.isInteractive()) {
			transitionAnimation.handlePointerDragged(x, y);
		} else if(activeLayer != null) {
			activeLayer.handlePointerDragged(x, y);
		} else {
			for( int i = layerCount - 1; i >= 0; --i ) {
				WidgetSurface l = (WidgetSurface)layers.elementAt(i);
				if(l.handlePointerDragged(x, y)) break;
			}
		}
	}
	
	@Override
	public void setBounds(int w, int h) {
		// Only these patterns count as a change. From 240x320, moving to 240x200 (a loss of 120,
		// at most 200) and to 200x320 (narrower, same height) are ignored, while 320x240 and
		// 240x100 mark the layout dirty. The relayout then happens in paint.
		boolean changed = this.width == w && h > this.height ||
						this.width < w && h == this.height || this.width < w && this.height > h  ||
							this.width > w && this.height < h ||
							this.width == w && Math.abs(this.height - h) > 200;
		if(firstSizeChange||changed) {
			firstSizeChange = false;
			layoutDirty = true;
			this.width = w;
			this.height = h;
			requestRepaint();
		}
	}
	
	@Override
	public final void requestRepaint() {
		// Suppressed during a transition; dismissView always repaints.
		if(!transitioning) {
			super.requestRepaint();
		}
	}
	
	@Override
	public final void dismissView() {
		super.requestRepaint();
	}

	@Override
	protected void paint(Graphics g) {
		
		if(layoutDirty) {
			try {
				// On failure the frame is skipped. relayout has already cleared layoutDirty, so
				// the next paint does not retry.
				relayout();
			} catch(IllegalArgumentException iae) {
				return;
			}
		}

		if(!transitioning) {
			for( int i = 0; i < layerCount; ++i ) {
				Object o = layers.elementAt(i);
				if(o instanceof BaseLayer) {
					((BaseLayer) o).paint(g);
				}
			}
		}
			
		Dialog a = transitionAnimation;
				
		if( a != null ) {
				
			int w = a.getWidth();
			int h = a.getHeight();
			int y = a.getY();
			int gh = g.getHeight();
			int gw = g.getWidth();
			int goy = g.getOffsetY();
	
			// When the dialog's rectangle differs from the graphics area, the layers are painted
			// underneath it, unless the dialog is fixed-size.
			if(!a.sizeFixed && w > 0 && h > 0 && (y != goy || w != gw || h != gh)) {	
				for( int i = 0; i < layerCount; ++i ) {
					Object o = layers.elementAt(i);
					if(o instanceof BaseLayer) {
						((BaseLayer) o).paint(g);
					}
				}
			}
			
			if(a.isRunning()) {
				Runnable window = null;
	
				// An entering frame keeps transitioning set. A leaving frame clears it and drops
				// the dialog after this single update. Any Runnable returned is run on the UI
				// thread.
				if(a.isEntering()) {
					transitioning = true;
					window = a.updateEntering(g);
					if(a.notifyLayers)
						dispatchToLayers(a,g);
				} else {
					transitioning = false;
					window = a.updateLeaving(g);
					if(a.notifyLayers)
						dispatchToLayers(a,g);
					transitionAnimation = null;
				}
	
				if(window != null) {
					GuiMaster.runOnUi(window);
				}
			} else { // done / disposed
				// A finished transition gets one last layer paint before the state is reset.
				if(transitioning) {
					for( int i = 0; i < layerCount; ++i ) {
						Object o = layers.elementAt(i);
						if(o instanceof BaseLayer) {
							((BaseLayer) o).paint(g);
						}
					}
				}
				transitioning = false;
				animationRepeat = false;
				transitionAnimation = null;
			}
		}
	}
	
	public boolean containsLayer(WidgetSurface layer) {
		return layers != null ? layers.contains(layer) : false;
	}
	
	/**
	 * A layer is inserted before the first one with a strictly larger z-order, so equal z-orders
	 * keep their insertion order; adding z 3 to [1,3,3,5] places it at index 3. The payload is
	 * attached even when the layer was already present.
	 */
	public void addLayer(WidgetSurface layer) {
		if(!layers.contains(layer)) {
			boolean append = true;
			int zOrder = layer.zOrder();
			
			// keep layers sorted by ascending z-order
			for(int i = 0; append && i < layerCount; i++) {
				
				int zOrder2 = ((WidgetSurface)layers.elementAt(i)).zOrder();
				
				if(zOrder2 > zOrder) {
					layers.insertElementAt(layer, i);
					append = false;
				}
			}
			if(append) layers.addElement(layer);
			layerCount = layers.size();
			
			if(layer instanceof BaseLayer) {
				((BaseLayer) layer).setCanvas(this);
			}			
		}
		Object payload =  layer.getPayload();
		if(payload!=null && this instanceof PayloadHost) {
			((PayloadHost)this).attachPayload(payload);
		}
	}
	
	public void removeLayer(WidgetSurface layer) {
		// The payload is detached even when the layer was not in the list, but this stops the
		// dialog only if it is the current one.
		layers.removeElement(layer);
		
		Object payload =  layer.getPayload();
		if(payload!=null && this instanceof PayloadHost) {
			((PayloadHost)this).detachPayload(payload);
		}
		layerCount = layers.size();
	}
	
	public WidgetSurface topLayer() {
		// null without layers (Vector.lastElement throws on an empty list).
		return layers != null && !layers.isEmpty() ? (WidgetSurface)layers.lastElement() : null;
	}
	
	public void clearLayers() {
		// Unlike removeLayer, this detaches no payloads.
		if(layers != null) {
			layers.removeAllElements();
			layerCount = 0;
		}
	}
	
	@Override
	public boolean isCurrent() {
		return GuiMaster.getDisplay().getCurrent() == this;
	}

	/** The layers are shown with the canvas (the GUI layer then listens to GPS). */
	@Override
	public void onShow() {
		for( int i = 0; i < layerCount; i++ )
			((WidgetSurface)layers.elementAt(i)).onShow();
	}

	/** Another screen replaces the canvas: the layers hide (the GUI layer closes its menu). */
	@Override
	public void onHide() {
		for( int i = 0; i < layerCount; i++ )
			((WidgetSurface)layers.elementAt(i)).onHide();
	}
	
	int instanceId;
	
	@Override
	public String toString() {
		return "i="+instanceId;
	}
	
	@Override
	protected void finalize() throws Throwable {
        super.finalize();
		clearLayers();
    }

	@Override
	public int zOrder() {
		return 1;
	}

	@Override
	public void refresh() {
		requestRepaint();
	}

	/** The dialog shown over the layers, or null. */
	public Dialog getFocusedWidget() {
		return animation;
	}

	@Override
	public boolean isModal() {
		// True only for an open dialog flagged modal.
		return animation != null && animation.modal && !animation.closed;
	}

	@Override
	public void attachPayload(Object payload) {
		// Only Dialog payloads are taken. They start through setAnimation without repeat.
		if(payload instanceof Dialog) setAnimation(payload);
	}

	@Override
	public void detachPayload(Object payload) {
		if(payload == animation) stopAnimation();
	}
}
