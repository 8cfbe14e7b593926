/*
 * Callback for the send dialog to a tile; it returns the activity to the full display and shows
 * it.
 */
package unnamed;

class NmsManageCallback extends Callback {
    final NmsMenuListener owner;

    NmsManageCallback(NmsMenuListener owner) {
        this.owner = owner;
    }

    @Override
    public void call() {
        this.owner.owner.setDisplay(GuiMaster.fullDisplay);
        GuiMaster.getDisplay().show(this.owner.owner);
    }
}
