package unnamed;

class PositionDialogListener extends MenuNode {
    final TrackMapActivity owner;

    PositionDialogListener(TrackMapActivity owner) {
        this.owner = owner;
    }

    /**
     * Clears the priority status line first; see InfoPane.setLine, where a negative index owns the
     * line.
     */
    @Override
    public boolean onMenuAction(boolean selected, Object item, int index) {
        this.owner.statusBar.setLine(null, -1);
        if (this.owner.mapState != null) {
            // With the download area open, entry 0 closes it and opens a preloader over the
            // area and the current map. HidePreloader later restores the screen.
            if (this.owner.mapState.isDownloadAreaActive()) {
                if (index == 0) {
                    this.owner.mapState.setDownloadAreaOpen(false);
                    Flags.getInstance().setScreen(null);
                    GuiMaster.getDisplay().show(
                            new HidePreloader(this,
                                    this.owner.mapState
                                            .getDownloadAreaCorners(),
                                    (RouteObject) this.owner.mapState
                                            .getCurrentMap()));
                } else {
                    this.owner.mapState.setDownloadAreaOpen(false);
                }
            } else if (this.owner.mapState.isMoving()) {
                // While a track is edited, entry 0 (Speichern) saves it, any other drops it.
                this.owner.mapState.endTrackEdit(index == 0);
                // The track edit ends (not after an area too large, closed above): entry 0
                // (Speichern) saved it, Zurück drops it.
                AppRegistry.getInstance().trackManager().endEdit(index == 0);
            }
        }

        // The menu is hidden whatever was chosen.
        this.owner.menuController.setOpen(false);
        return true;
    }
}
