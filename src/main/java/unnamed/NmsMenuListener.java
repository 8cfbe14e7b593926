/*
 * Handles the NMS menu of the map activity. The last entry opens the management dialog; an entry
 * holding a MapTile opens a send dialog to that tile with the current map position; other entries
 * open a plain send dialog.
 */
package unnamed;

import fendelor.nms.NmsManagementDialog;
import fendelor.nms.NmsSendDialog;

class NmsMenuListener extends MenuNode {
    final TrackMapActivity owner;

    NmsMenuListener(TrackMapActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuAction(boolean selected, Object item, int index) {
        Position position = null;
        MenuItem menuItem = (MenuItem) item;
        if (selected) {
            // The last index is checked first, so it wins even if its item holds a tile.
            if (index == this.getItemCount() - 1) {
                NmsManagementDialog dialog = NmsManagementDialog.create();
                if (dialog != null) {
                    dialog.setPosition(null);
                    dialog.show();
                }
            } else if (this.owner.mapState != null && menuItem.value != null
                    && menuItem.value instanceof MapTile) {
                MapTile tile = (MapTile) menuItem.value;
                Position current = this.owner.mapState.getPosition();
                // Without a valid position only a warning is shown and no dialog opens.
                if (current != null && current.isValid()) {
                    NmsSendDialog dialog = NmsSendDialog.create(new NmsManageCallback(this),
                            current);
                    dialog.setRecipient(tile);
                    dialog.show();
                } else {
                    Dialogs.showWarning("NMS",
                            "Keine gültige Position zum Versenden vorhanden!");
                }
            } else {
                Callback callback;
                // Index 0 or a missing map state sends no position and uses the callback that also
                // rebuilds the NMS menu.
                if (this.owner.mapState != null && index > 0) {
                    position = this.owner.mapState.getPosition();
                    callback = new NmsSendCallback(this);
                } else {
                    callback = new NmsSendRefreshCallback(this);
                }

                NmsSendDialog.create(callback, position).show();
            }
        }

        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }
}
