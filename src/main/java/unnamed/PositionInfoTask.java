/*
 * Worker that computes the map distance to a position in doWork, storing it only when above zero,
 * then shows the position's description plus the label in an info dialog from onDone.
 */
package unnamed;

class PositionInfoTask extends WorkerTask {
    final TrackMapActivity owner;
    final Position position;
    final String label;

    PositionInfoTask(TrackMapActivity owner, Position position, String label) {
        this.owner = owner;
        this.position = position;
        this.label = label;
    }

    @Override
    public void doWork() {
        int distance = this.owner.mapState.getDistance(this.position);
        if (distance > 0) {
            this.position.setDistance(distance);
        }

    }

    @Override
    public void onDone() {
        Dialogs.showInfo("Positionsinfos:", this.position.getDescription() + this.label);
    }
}
