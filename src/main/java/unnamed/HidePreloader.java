/*
 * Map preloader whose hide step sets the listener's owning activity as the current screen in Flags
 * and then shows it on the display again.
 */
package unnamed;

import fendelor.map.MapPreloader;

class HidePreloader extends MapPreloader {
    final PositionDialogListener listener;

    HidePreloader(PositionDialogListener listener, Position[] area, RouteObject map) {
        super(area, map);
        this.listener = listener;
    }

    @Override
    public void hide() {
        Flags.getInstance().setScreen(this.listener.owner);
        GuiMaster.getDisplay().show(this.listener.owner);
    }
}
