package unnamed;

class GpsConnectTask extends BackgroundTask {
    final TrackMapActivity owner;

    GpsConnectTask(TrackMapActivity owner, String name) {
        super(name);
        this.owner = owner;
    }

    /**
     * Stops the track recording (Engine.stop) on a background task, not the caller's thread.
     */
    @Override
    public void runTask() {
        AppRegistry.getInstance().getEngine().stop();
    }
}
