/*
 * Computes and paints a map scale bar: update measures how many metres the bar width spans on the
 * current MapModel, rounds that down to its leading digit and derives the matching pixel length
 * and label. layout sizes the bar from the smaller view dimension and then calls update; draw
 * hands the bar area to a ScaleBarDrawer, which calls back into drawBar to paint. With perspective
 * enabled two lupe icons frame the bar, and hitTest reports which half of the bar region a point
 * falls in.
 */
package unnamed;

/**
 * ScaleBar — Maßstabsleiste, optional mit Lupen-Symbolen an beiden Enden.
 */
public class ScaleBar implements Widget {
    private boolean visible;

    private MapObject target;

    private MapModel mapModel;

    /**
     * Set from RouteObject attribute flag 16; then the label is just the divisor in metres and
     * lengthPx is not recomputed.
     */
    private boolean geoMode;

    private Image barImage;

    private String label;

    private String unit;

    protected int barLeft;

    protected int barTop;

    protected int barWidth;

    /**
     * Pixel length of the rounded distance; below 10 drawBar falls back to a quarter of minSize.
     */
    private int lengthPx;

    protected int textHeight;

    private int distanceValue;

    private int divisor = 1;

    private int width;

    private int height;

    private int minSize;

    private MenuStyle font;

    private Image lupeIcon1;

    private Image lupeIcon2;

    /**
     * Makes update recompute and drawBar rebuild barImage; only the image rebuild clears it.
     */
    private boolean dirty = true;

    public ScaleBar(WidgetSurface parent) {
        this.font = GuiMaster.smallBoldFont;
        this.touchHandler = new ScaleBarDrawer(this, false);
        if (GuiMaster.perspectiveEnabled) {
            this.lupeIcon1 = ImageLoader.get("lupe1.png");
            this.lupeIcon2 = ImageLoader.get("lupe2.png");
        }
        this.layout(parent.getViewHeight(), parent.getViewWidth());
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    public void layout(int height, int width) {
        this.height  = height;
        this.width   = width;
        // Example: minSize 480 with perspective gives barLeft 120 - 96 = 24 and barWidth 192, so
        // the bar is centred on minSize / 4, the split point hitTest uses.
        this.minSize = (this.width > this.height) ? this.height : this.width;

        this.barLeft   = GuiMaster.perspectiveEnabled ? this.minSize / 4 - this.minSize / 5 : this.minSize / 4 - this.minSize / 6;
        this.barTop    = 0;
        this.barWidth  = GuiMaster.perspectiveEnabled ? this.minSize / 5 * 2 : this.minSize / 6 * 2;
        this.textHeight = 0;

        int iconWidth = 0;
        this.dirty = true;

        if (this.lupeIcon1 != null) {
            iconWidth = this.lupeIcon1.getWidth();
            // Picks the largest of the large, medium and small bold fonts shorter than the icon,
            // with the large one only if four of its heights fit the bar.
            if (GuiMaster.largeBoldFont.getHeight() < iconWidth && GuiMaster.largeBoldFont.getHeight() * 4 < this.barWidth) {
                this.font = GuiMaster.largeBoldFont;
            } else if (GuiMaster.mediumBoldFont.getHeight() < iconWidth) {
                this.font = GuiMaster.mediumBoldFont;
            } else {
                this.font = GuiMaster.smallBoldFont;
            }
            // textHeight is the larger of icon width and font height.
            this.textHeight = (this.lupeIcon1.getWidth() > this.font.getHeight()) ? this.lupeIcon1.getWidth() : this.font.getHeight();
        } else {
            this.font = GuiMaster.mediumBoldFont;
            this.textHeight = this.font.getHeight();
        }

        // Room for both icons and four letters; enforced only with perspective, and barLeft stays
        // as computed.
        int minBarWidth = iconWidth * 2 + this.font.stringWidth("OOOO");
        if (GuiMaster.perspectiveEnabled && this.barWidth < minBarWidth) {
            this.barWidth = minBarWidth;
        }

        // target may still be null on the first layout; update then returns at once.
        try {
            this.update(this.target, this.divisor);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the largest power of ten not above val rather than a digit count: 3456.7 gives 1000,
     * anything below 10 gives 1.
     */
    private int countDigits(double val) {
        int digits = 1;
        int n = (int) val;
        while ((n = n / 10) > 0) digits *= 10;
        return digits;
    }

    public void update(MapObject mo, int divisor) {
        this.touchHandler.reset();
        // With no new object and none remembered there is nothing to measure.
        if (mo == null && this.target == null) return;
        if (mo == null) mo = this.target;
        if (mo instanceof RouteObject) {
            this.geoMode = (mo.attributes & 16) != 0;
            mo = ((RouteObject) mo).getMapData();
        }
        // After any RouteObject unwrapping the object must be a TapEvent here.
        MapInfo info = ((TapEvent) mo).getInfo();
        MapModel tm = info.model;
        double distance;
        // Recomputes only on a new model, a new divisor or while dirty; with a null model only the
        // stored state changes.
        if (tm != this.mapModel || divisor != this.divisor || this.dirty) {
            if (tm != null) {
                if (this.geoMode) {
                    distance = this.barWidth;
                    this.unit = "m";
                    this.label = divisor + this.unit;
                    this.barImage = null;
                } else {
                    // Example: 3456.7 m across 192 px gives scale 18.0, dg 1000, distanceValue
                    // 3000 and lengthPx 166; with divisor 1 the label becomes 3km. The divisor is
                    // applied after lengthPx, so it changes only the label.
                    distance = tm.pointAt(0, 0).distanceTo(tm.pointAt(this.barWidth, 0));
                    float scale = (float) distance / (float) this.barWidth;
                    int dg = this.countDigits(distance);
                    int dm = (int) (distance / (double) dg);
                    this.distanceValue = dm * dg;
                    this.lengthPx = (int) (this.distanceValue / scale);
                    this.distanceValue /= divisor;
                    this.unit = "m";
                    if (this.distanceValue >= 1000) {
                        this.distanceValue /= 1000;
                        this.unit = "km";
                    }
                    this.label = this.distanceValue + this.unit;
                    // Clearing barImage makes drawBar build it again.
                    this.barImage = null;
                }
            }
            this.mapModel = tm;
            this.target = mo;
            this.divisor = divisor;
        }
    }

    public int hitTest(int x, int y) {
        // Points in the left half, x up to minSize / 4, give 1, the right half -1, and anything
        // outside the bar column or above barTop 0.
        if (x >= 0 && x <= this.minSize / 2 && this.barTop <= y && y <= this.height) {
            return x > this.minSize / 4 ? -1 : 1;
        } else {
            return 0;
        }
    }

    DrawerBase touchHandler;

    @Override
    public boolean draw(Graphics g) {
        // barTop is set once after each layout, leaving room for the text row, the 6 px bar and a
        // margin.
        if (this.barTop == 0) {
            this.barTop = this.height - this.textHeight - 11;
        }
        int h = this.textHeight % 2 == 0 ? this.textHeight + 1 : this.textHeight + 6;
        this.touchHandler.draw(false, g, barLeft, barTop, barWidth, h + 10);
        return true;
    }

    final boolean drawBar(int x, int y, Graphics g) {
        if (this.mapModel != null) {
            g.setColor(GuiMaster.highlightColor);
            g.setFont(this.font);
            // An even textHeight grows by one, so the text row height is always odd.
            int h = this.textHeight % 2 == 0 ? this.textHeight + 1 : this.textHeight;
            int w = this.barWidth;

            // With backlight the background is filled every frame; otherwise a prerendered image
            // is reused until it is cleared or dirty is set.
            if (GuiMaster.backlightAvailable) {
                InteractionLock.setArgbColor(g, -1059004192);
                g.fillRect(x + h / 2, y + 1, w - h, h - 3);
            } else if (this.barImage == null || this.dirty) {
                this.dirty = false;
                ImageBuilder ib = new ImageBuilder(w, h);
                ib.begin();
                ib.setColor(-1059004192);
                ib.fillRect(0, 0, w - h, h);
                this.barImage = ib.build();
            }
            if (this.barImage != null) {
                g.drawImage(this.barImage, x + h / 2, y, Graphics.LEFT | Graphics.TOP);
            }

            if (GuiMaster.perspectiveEnabled) {
                InteractionLock.setArgbColor(g, 0);
                g.drawImage(this.lupeIcon1, x - 3, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.lupeIcon2, x + w - h, y, Graphics.LEFT | Graphics.TOP);
            }

            // y moves below the text row and x centres the bar within barWidth.
            int barLen = this.lengthPx < 10 ? this.minSize / 4 : this.lengthPx;
            y += h;
            x += (w - barLen) / 2;

            // Four quarters alternate highlight and white; with integer quarters the outline can
            // end up to 3 px short of barLen.
            int q = barLen / 4;
            g.setColor(GuiMaster.highlightColor);
            g.fillRect(x, y, q, 6);
            g.setColor(16777215);
            g.fillRect(x + q, y, q, 6);
            g.setColor(GuiMaster.highlightColor);
            g.fillRect(x + q * 2, y, q, 6);
            g.setColor(16777215);
            g.fillRect(x + q * 3, y, q, 6);

            g.setColor(GuiMaster.highlightColor);
            g.drawRect(x, y, q * 4, 6);
            // The label is centred above the bar, its bottom on the bar's top edge.
            g.drawString(this.label, barLen / 2 + x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        return true;
    }
}
