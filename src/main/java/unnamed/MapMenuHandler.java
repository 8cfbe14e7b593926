/*
 * Map menu bar that turns icon selections into actions on the owning TrackMapActivity and the
 * recording engine. Action 1 starts or stops recording, 2 shows or hides the overlay, 3 switches
 * between 3D and a track target, 4 steps the rotation, 5 and 6 set display mode 1, and 7 ties the
 * position icon to the GPS link and map following. Bits 2 and 64 of the shared static icons are
 * read and set as their states; selectItem always returns 0.
 */
package unnamed;

class MapMenuHandler extends MenuBar {
    final TrackMapActivity owner;

    MapMenuHandler(TrackMapActivity owner, IconSpec[] icons, int index) {
        super(icons, index);
        this.owner = owner;
    }

    @Override
    public boolean handlePointerPressed(int x, int y) {
        boolean handled = super.handlePointerPressed(x, y);
        // A press landing on the position icon calls startRefresh with 1000, the command number
        // GpsToggleTask acts on, and 750.
        if (handled && this.getFocusedItem() == TrackMapActivity.posIcon) {
            this.owner.startRefresh(1000, 750);
        }

        return handled;
    }

    @Override
    public int selectItem(IconSpec spec) {
        switch (spec.action) {
        case 1:
            try {
                Engine engine = AppRegistry.getInstance().getEngine();
                if (spec.isOn()) {
                    // Without a route the track icon's bit 2 is cleared; an existing route with
                    // points is emptied before recording starts again.
                    if (AppRegistry.getInstance().getEngine().getRoute() == null) {
                        TrackMapActivity.trackIcon.clear(2);
                    }

                    MapElement route = engine.getRoute();
                    if (route != null && route.getPointCount() > 0) {
                        route.clear();
                    }

                    engine.start();
                } else {
                    engine.stop();
                }
            } catch (Exception e) {
                ErrorLog.logError(e.toString());
            }
            break;
        case 2:
            if (spec.isOn()) {
                this.owner.overlay.setSelection(this.owner.gestureHandler.selection);
                this.owner.overlay.setActive(true);
                this.owner.overlay.show();
            } else {
                this.owner.overlay.setActive(false);
                this.owner.overlay.hide();
            }
            break;
        case 3:
            if (this.owner.mapState != null) {
                this.owner.overlay.setActive(false);
                TrackMapActivity.statIcon.clear(2);
                if (spec.isOn()) {
                    // If switching to 3D fails, the 3D icon is turned off again; if leaving 3D
                    // fails, it is turned back on.
                    if (!this.owner.switchTo3D()) {
                        TrackMapActivity.icon3D.clear(2);
                    }
                } else if (!this.owner.selectTrackTarget()) {
                    TrackMapActivity.icon3D.set(2);
                }
            }
            break;
        case 4:
            if (this.owner.mapState != null) {
                TrackMapActivity.angleIcon.clear(2);
                TrackMapActivity.angleIcon.clear(64);
                // Rotation cycles 0, 1, 2, 0: state 1 sets bit 2, state 2 sets bit 64, state 0
                // leaves both cleared.
                this.owner.rotateState = (this.owner.rotateState + 1) % 3;
                if (this.owner.rotateState == 1) {
                    TrackMapActivity.angleIcon.clear(64);
                    TrackMapActivity.angleIcon.set(2);
                }

                if (this.owner.rotateState == 2) {
                    TrackMapActivity.angleIcon.clear(2);
                    TrackMapActivity.angleIcon.set(64);
                }

                this.owner.mapState.setMode(1000, this.owner.rotateState);
            }
            break;
        case 5:
            if (this.owner.mapState != null) {
                // The icon on gives mode 0, off gives 1.
                this.owner.mapState.setMode(1, spec.isOn() ? 0 : 1);
            }
            break;
        case 6:
            if (this.owner.mapState != null) {
                // On gives mode 2; off restores the map's current status for key 1.
                this.owner.mapState
                        .setMode(1, spec.isOn() ? 2 : this.owner.mapState.getStatus(1));
            }
            break;
        case 7:
            if (this.owner.mapState == null) {
                break;
            }
            boolean posSet = TrackMapActivity.posIcon.isSet(2);
            boolean connected = AppRegistry.getInstance().isGpsConnected();
            boolean connecting = AppRegistry.getInstance().isGpsConnecting();
            // With the map unloaded the icon bit alone decides: set connects GPS, cleared
            // disconnects it.
            if (this.owner.mapState.isMapUnloaded()) {
                if (!connected && posSet) {
                    AppRegistry.getInstance().connectGps();
                } else if (connected && !posSet) {
                    AppRegistry.getInstance().disconnectGps();
                }
            } else {
                // On a loaded map, a press while the position lies on the map and the map is not
                // locked only sets the icon; otherwise the GPS link is switched, dropping a link
                // that is still connecting too. Following then matches the icon.
                if (this.owner.mapState.isPositionOnMap() && !this.owner.mapState.isLocked()
                        && !posSet) {
                    TrackMapActivity.posIcon.set(2);
                    posSet = true;
                } else if (!connected && posSet) {
                    AppRegistry.getInstance().connectGps();
                } else if ((connected || connecting) && !posSet) {
                    AppRegistry.getInstance().disconnectGps();
                }

                if (posSet) {
                    this.owner.mapState.setFollow(true);
                } else {
                    this.owner.mapState.setFollow(false);
                }
            }
            break;
        default:
            break;
        }

        return 0;
    }
}
