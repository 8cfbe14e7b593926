/*
 * Callback for a send carrying the map position; it returns the activity to the full display and
 * shows it.
 */
package unnamed;

class NmsSendCallback extends Callback {
    final NmsMenuListener owner;

    NmsSendCallback(NmsMenuListener owner) {
        this.owner = owner;
    }

    @Override
    public void call() {
        this.owner.owner.setDisplay(GuiMaster.fullDisplay);
        GuiMaster.getDisplay().show(this.owner.owner);
    }
}
