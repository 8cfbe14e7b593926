/*
 * Lets DrawerBase paint a ScaleBar by forwarding each paint call to that bar's drawBar.
 */
package unnamed;

class ScaleBarDrawer
extends DrawerBase {
    final ScaleBar owner;

    ScaleBarDrawer(ScaleBar scaleBar, boolean flag) {
        super(flag);
        this.owner = scaleBar;
    }

    @Override
    protected void paint(final int x, final int y, boolean button, final Graphics g) {
        this.owner.drawBar(x, y, g);
    }
}
