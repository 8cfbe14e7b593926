/*
 * Menu controller for the map screen: selectItem returns 1 for actions 2 and 3, and 2 for every
 * other action except 5.
 */
package unnamed;

/**
 * Event handler for the map menu. Level and dialog calls go straight to owner.
 */
class MapEventHandler extends MenuController {
    final TrackMapActivity owner;

    MapEventHandler(TrackMapActivity owner, int first, int second) {
        super(first, second);
        this.owner = owner;
    }

    @Override
    public int selectItem(IconSpec spec) {
        int result = 1;
        switch (spec.action) {
        case 2:
        case 3:
            break;
        case 5:
            // Action 5 sends the map position over NMS and returns 2 only when a map state exists
            // and NMS is on; otherwise the result stays 1.
            if (this.owner.mapState != null && this.owner.nmsEnabled) {
                this.owner
                        .sendNmsPosition(this.owner.mapState.getPosition());
                result = 2;
            }
            break;
        default:
            result = 2;
            break;
        }

        return result;
    }

    @Override
    public void showDialog(Dialog dialog) {
        this.owner.startAnimation(dialog);
    }

    @Override
    public void setLevel(int level) {
        this.owner.setZoomLevel(level);
    }

    @Override
    public int getLevel() {
        return this.owner.getZoomLevel();
    }
}
