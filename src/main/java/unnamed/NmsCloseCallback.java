/*
 * Callback that puts the owning activity back on the full display and shows it again.
 */
package unnamed;

class NmsCloseCallback extends Callback {
    final TrackMapActivity owner;

    NmsCloseCallback(TrackMapActivity owner) {
        this.owner = owner;
    }

    @Override
    public void call() {
        this.owner.setDisplay(GuiMaster.fullDisplay);
        GuiMaster.getDisplay().show(this.owner);
    }
}
