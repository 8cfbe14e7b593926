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
        this.owner.statusBar.setLine((String) null, -1);
        if (this.owner.mapState != null) {
            // On an active map, entry 0 switches the compass off and opens a preloader over the
            // tracks and the current point. HidePreloader later restores the screen.
            if (this.owner.mapState.isDownloadAreaActive()) {
                if (index == 0) {
                    this.owner.mapState.setCompass(false);
                    Flags.getInstance().setScreen(null);
                    GuiMaster.getDisplay().show(
                            new HidePreloader(this,
                                    this.owner.mapState
                                            .getTracks(),
                                    (RouteObject) this.owner.mapState
                                            .getCurrentPoint()));
                } else {
                    this.owner.mapState.setCompass(false);
                }
            } else if (this.owner.mapState.isMoving()) {
                // On an inactive map the choice sets night mode: entry 0 on, any other off.
                this.owner.mapState.setNightMode(index == 0);
                // The track edit ends (not after an area too large, closed above): entry 0
                // (Speichern) saved it, Zurück drops it.
                AppRegistry.session().trackManager().endEdit(index == 0);
            }
        }

        // The menu is hidden whatever was chosen.
        this.owner.menuController.setVisible(false);
        return true;
    }
}
