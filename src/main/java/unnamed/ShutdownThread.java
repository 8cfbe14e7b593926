package unnamed;

class ShutdownThread extends Thread {
    final TrackMapActivity owner;

    ShutdownThread(TrackMapActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        // wait until the flag stays cleared for a full interval
        while (this.owner.mapReady) {
            this.owner.mapReady = false;

            // An interrupt only ends the sleep early; the loop then checks the flag again.
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
            }
        }

        if (!this.owner.partialLoad) {
            this.owner.statusBar.setLine(null, 1);
            this.owner.stopLoading();
        }

        this.owner.updateThread = null;
    }
}
