/*
 * Same return to the full display as the other callbacks, then rebuilds the NMS menu through
 * initNmsMenu.
 */
package unnamed;

class NmsSendRefreshCallback extends Callback {
    final NmsMenuListener owner;

    NmsSendRefreshCallback(NmsMenuListener owner) {
        this.owner = owner;
    }

    @Override
    public void call() {
        this.owner.owner.setDisplay(GuiMaster.fullDisplay);
        GuiMaster.getDisplay().show(this.owner.owner);
        this.owner.owner.initNmsMenu();
    }
}
