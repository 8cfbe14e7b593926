package unnamed;

import java.util.TimerTask;

class GpsToggleTask extends TimerTask {
    final TrackMapActivity owner;
    int command;

    /**
     * The task schedules itself on creation. Period 0 means one run after the delay; otherwise it
     * repeats. A java.util.TimerTask can be scheduled only once, so each schedule needs a new
     * instance.
     */
    public GpsToggleTask(TrackMapActivity owner, int command, int delay, int period) {
        this.owner = owner;
        this.command = command;
        if (period == 0) {
            owner.refreshTimer.schedule(this, delay);
        } else {
            owner.refreshTimer.schedule(this, delay, period);
        }

    }

    @Override
    public void run() {
        // Command 1000 cancels itself first, so even a repeating schedule toggles GPS once. Other
        // commands do nothing. The link is switched on the UI thread, where the GPS events go.
        if (this.command == 1000) {
            this.cancel();
            this.owner.refreshTask = null;
            GuiMaster.runOnUi(new Runnable() {
                public void run() {
                    if (AppRegistry.getInstance().isGpsConnected()) {
                        AppRegistry.getInstance().disconnectGps();
                        Dialogs.showInfo("GPS-Verbindung", "AUS");
                    } else {
                        AppRegistry.getInstance().connectGps();
                        Dialogs.showInfo("GPS-Verbindung", "EIN");
                    }
                }
            });
        }

    }
}
