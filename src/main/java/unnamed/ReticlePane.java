/*
 * Draws the centre overlay: a crosshair, an optional centre dot, a ring, a compass pointer and an
 * optional heading dial with cardinal labels, all around the static centre shifted down by offset.
 * The constructor registers three options with OptionStore, passing itself as listener, and reads
 * each back through onSettingChanged, which keeps pointerState, compassMode and centerState in
 * step with the store. It also measures the "N" glyph once to get labelOffset, which drawHeading
 * uses to centre labels on their markers. draw is the entry point and calls drawHeading for
 * compass modes 1 to 4, while setVisible switches OrientationTracker and the vertical offset along
 * with the pane.
 */
package unnamed;

/**
 * ReticlePane — Overlay mit Fadenkreuz, Richtungszeiger und Kompass in der Bildschirmmitte.
 */
public class ReticlePane extends DisplaySettings implements DisplayListener {

    /**
     * Rotation seen by the previous draw; a change resets OrientationTracker's state unless
     * Guard.check(true) holds.
     */
    private int lastOrientation = 0;

    private boolean visible = true;

    /**
     * 0 hides the centre dot, 1 shows it always, other positive values show it only while
     * tracking; at scale 16 or more it is hidden.
     */
    private int centerState;

    /**
     * 0 gives a full-screen crosshair and no dial; 1 to 4 shorten the arms to the dial and draw
     * it, 1 and 3 with the stable heading, 2 and 4 with the plain one; above 2 the pointer colour
     * also follows tracker state while tracking.
     */
    private int compassMode;

    /**
     * Heading source for Theme.compass: 1 raw, 2 smoothed, 3 stable, 4 plain; any other value
     * draws no pointer.
     */
    private int pointerState;

    public ReticlePane() {
        try {
            // Each option is registered before onSettingChanged reads its stored index under the same
            // key.
            OptionStore.getInstance().register("direction pointer", "1", new OptionItem(272, 3, 2, null, new OptionChoices(DefaultOptions.directionPointer), "Richtungszeiger", this));
            onSettingChanged("direction pointer");
            OptionStore.getInstance().register("compass", "3", new OptionItem(272, 3, 2, null, new OptionChoices(DefaultOptions.compass), "Richtungszeiger(Kompass)", this));
            onSettingChanged("compass");
            OptionStore.getInstance().register("central point", "2", new OptionItem(272, 3, 2, null, new OptionChoices(DefaultOptions.centralPoint), "Mittelpunkt", this));
            onSettingChanged("central point");

            // Marker circles are one glyph high, so radius is half the font height.
            int glyphSize = GuiMaster.mediumBoldFont.getHeight();
            radius = glyphSize / 2;
            // Without device feature 5 the marker is prerendered once; otherwise dialImage stays
            // null and draw and drawHeading paint the circles directly.
            if (!DeviceInfo.hasFeature(5)) {
                // Mittelpunkt-Symbol vorab als Bild zeichnen
                ImageBuilder builder = new ImageBuilder(glyphSize, glyphSize);
                builder.begin();
                builder.setColor(-1593835521);
                builder.fillArc(0, 0, glyphSize, glyphSize, 0, 360);
                builder.setColor(-1058017297);
                builder.drawLine(0, this.radius, glyphSize, this.radius);
                builder.drawLine(this.radius, 0, this.radius, glyphSize);
                this.dialImage = builder.build();
            }

            // The "N" goes on black, so any nonzero low byte in a pixel marks ink in the scans
            // below.
            this.buffer = Image.create(glyphSize, glyphSize);
            Graphics g = this.buffer.getGraphics();
            g.setFont(GuiMaster.mediumBoldFont);
            g.setColor(0);
            g.fillRect(0, 0, glyphSize, glyphSize);
            g.setColor(255);
            g.drawString("N", 0, glyphSize, Graphics.LEFT | Graphics.BASELINE);
            // Vertikalen Versatz der Beschriftung aus den belegten Pixelzeilen des "N" bestimmen
            int scanWidth = this.buffer.getHeight();
            int[] scanRow = new int[scanWidth];
            int topInk = 0;
            // Top scan: topInk ends one less than the first inked row; setting y to glyphSize
            // leaves both loops.
            for(int y = 0; y < glyphSize; ++y) {
                this.buffer.getRGB(scanRow, 0, scanWidth, 0, y, scanWidth, 1);
                for(int x = 0; x < scanWidth; ++x) {
                    if ((scanRow[x] & 255) != 0) {
                        topInk = y - 1;
                        y = glyphSize;
                        break;
                    }
                }
            }

            int bottomInk = 0;
            // Bottom scan: bottomInk counts the empty rows under the lowest inked row; row 0 is
            // never scanned, and with no ink both values stay 0.
            for(int y = glyphSize - 1; y > 0; --y) {
                this.buffer.getRGB(scanRow, 0, scanWidth, 0, y, scanWidth, 1);
                for(int x = 0; x < scanWidth; ++x) {
                    if ((scanRow[x] & 255) != 0) {
                        bottomInk = glyphSize - (y + 1);
                        y = 0;
                        break;
                    }
                }
            }

            // Halved, rounding up. Example: glyphSize 20 with ink on rows 4 to 15 gives topInk 3
            // and bottomInk 4, so 20 - (3 - 4) = 21 and labelOffset 11.
            this.labelOffset = glyphSize - (topInk - bottomInk);
            if (this.labelOffset % 2 == 0) {
                this.labelOffset /= 2;
            } else {
                this.labelOffset = this.labelOffset / 2 + 1;
            }
        } catch (Exception e) {
            // On failure the remaining fields keep their defaults, such as labelOffset 0.
            ErrorLog.log("Can't init Reticle properties", e);
        }

    }

    @Override
    public synchronized void onSettingChanged(String key) {
        if (key.equals("direction pointer")) {
            this.pointerState = OptionStore.getInstance().getInt(key);
        } else if (key.equals("compass")) {
            this.compassMode = OptionStore.getInstance().getInt(key);
        } else {
            // Any key other than the two above lands here and rereads the "central point" entry.
            this.centerState = OptionStore.getInstance().getInt("central point");
        }

    }

    /**
     * Only clears the toggle kept by handleKey.
     */
    @Override
    public void reset() {
        this.toggled = false;
    }

    /**
     * Angles run clockwise from north, 0 up and 90 right; 90 degrees at length 10 gives centerX +
     * 10.
     */
    private static int pointX(double angleDeg, double length) {
        return centerX + (int)(Math.sin(Math.toRadians(angleDeg)) * length);
    }

    /**
     * Screen y grows downward, so the cosine is subtracted: 0 degrees at length 10 gives centerY -
     * 10.
     */
    private static int pointY(double angleDeg, double length) {
        return centerY - (int)(Math.cos(Math.toRadians(angleDeg)) * length);
    }

    /**
     * dy is the outer circle radius, the shorter half-dimension minus 7; the local radius, three
     * quarters of dy less 10, places the four marker circles, while this.radius is each marker's
     * size. Example: centerX 240 on a tall screen gives dy 233 and a marker ring of 233 / 4 * 3 -
     * 10 = 164.
     */
    public void drawHeading(Graphics g, double heading) {
        int dy;
        if (width < height) {
            dy = centerX - 7;
        } else {
            dy = centerY - 7;
        }

        int radius = dy / 4 * 3 - 10;
        int cY = centerY + ReticlePane.offset;
        g.setFont(GuiMaster.mediumBoldFont);
        if (this.dialImage == null) {
            int ds = this.radius * 2;
            g.setColor(-1593835521);
            g.fillArc(centerX - this.radius, cY - radius - this.radius, ds, ds, 0, 360);
            g.fillArc(centerX - this.radius, cY + radius - this.radius, ds, ds, 0, 360);
            g.fillArc(centerX - radius - this.radius, cY - this.radius, ds, ds, 0, 360);
            g.fillArc(centerX + radius - this.radius, cY - this.radius, ds, ds, 0, 360);
        } else {
            g.drawImage(this.dialImage, centerX, cY - radius, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.dialImage, centerX, cY + radius, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.dialImage, centerX - radius, cY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.dialImage, centerX + radius, cY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Label indexes 0 to 3 run clockwise from the top; labelOffset moves each baseline down so
        // the letter sits in the middle of its marker.
        g.setColor(GuiMaster.highlightColor);
        g.drawString(OrientationTracker.getLabel(0), centerX + 1, cY - radius + this.labelOffset, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(OrientationTracker.getLabel(2), centerX + 1, cY + radius + this.labelOffset, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(OrientationTracker.getLabel(3), centerX - radius + 1, this.labelOffset + cY, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(OrientationTracker.getLabel(1), centerX + radius + 1, this.labelOffset + cY, Graphics.HCENTER | Graphics.BASELINE);
        // Äusserer Kreis
        g.drawArc(centerX - dy, cY - dy, dy * 2, dy * 2, 0, 360);

        // Zeigerdreieck: Spitze zeigt in Richtung heading
        int innerR = dy - 25;
        // Base corners lie 7 degrees either side of the heading on a circle 25 px inside the outer
        // one, the tip on the outer circle; only the y values take the offset.
        int leftX  = pointX((heading - 7.0) % 360.0, innerR);
        int leftY  = pointY((heading - 7.0) % 360.0, innerR) + ReticlePane.offset;
        int rightX = pointX((7.0 + heading) % 360.0, innerR);
        int rightY = pointY((7.0 + heading) % 360.0, innerR);
        rightY += ReticlePane.offset;
        int tipX = pointX(heading, dy);
        int tipY = pointY(heading, dy);
        tipY += ReticlePane.offset;
        // Modes 3 and 4 colour the pointer by tracker state while tracking; every other case uses
        // secondaryColor.
        if (this.compassMode > 2 && tracking) {
            if (OrientationTracker.active && OrientationTracker.stableCount == 0) {
                g.setColor(-1600061632);
            } else {
                g.setColor(0xa0000000 | Theme.primaryColor);
            }
        } else {
            g.setColor(Theme.secondaryColor);
        }
        g.fillTriangle(leftX, leftY, rightX, rightY, tipX, tipY);

        g.setColor(Theme.primaryColor);
        // Only the two long sides get the theme stroke; width 1 is restored for later drawing.
        InteractionLock.applyStroke(g, Theme.strokeWidth);
        g.drawLine(tipX, tipY, rightX, rightY);
        g.drawLine(leftX, leftY, tipX, tipY);
        InteractionLock.applyStroke(g, 1);
    }

    /**
     * Draws with centerState forced to 0, so the centre dot is skipped, then restores the setting.
     */
    public boolean drawWithoutCentre(Graphics g) {
        int savedState = this.centerState;
        this.centerState = 0;
        this.draw(g);
        this.centerState = savedState;
        return true;
    }

    @Override
    public boolean draw(Graphics g) {
        int cX = centerX;
        // cY includes the vertical offset set by setVisible.
        int cY = centerY + ReticlePane.offset;
        // A rotation change drops the tracker back to state 0, except when Guard.check(true)
        // returns true.
        if (OrientationTracker.getRotation() != this.lastOrientation && OrientationTracker.state != 0 && !Guard.check(true)) {
            OrientationTracker.setState(0);
        }
        this.lastOrientation = OrientationTracker.getRotation();

        InteractionLock.applyStroke(g, true);
        g.setColor(GuiMaster.highlightColor);
        // innerR is the reticle circle radius from the theme; the crosshair arms stop at it.
        int innerR = Theme.compass.sizes[0];
        int ds = innerR * 2;
        // With a dial the arms end at the outer dial radius, computed as in drawHeading; without
        // one they reach the screen edges. Each pair is drawn only while the centre is on screen
        // along that axis.
        if (this.compassMode != 0) {
            int extR;
            if (width < height) {
                extR = centerX - 7;
            } else {
                extR = centerY - 7;
            }

            if (cX >= 0 && cX <= width) {
                g.drawLine(cX, cY - extR, cX, cY - innerR);
                g.drawLine(cX, cY + innerR, cX, cY + extR);
            }

            if (cY >= 0 && cY <= height) {
                g.drawLine(cX - extR, cY, cX - innerR, cY);
                g.drawLine(cX + innerR, cY, cX + extR, cY);
            }
        } else {
            if (cX >= 0 && cX <= width) {
                g.drawLine(cX, 0, cX, cY - innerR);
                g.drawLine(cX, cY + innerR, cX, height);
            }

            if (cY >= 0 && cY <= height) {
                g.drawLine(0, cY, cX - innerR, cY);
                g.drawLine(cX + innerR, cY, width, cY);
            }
        }

        // Dot, circle, pointer and dial need the centre at least 8 px inside every edge; the dot
        // also needs scale below 16, and tracking unless centerState is 1.
        if (cX > 7 && cX < width - 7 && cY > 7 && cY < height - 7) {
            // ── Centre dot ──────────────────────────────────────────────
            if (this.centerState > 0 && ReticlePane.scale < 16.0F && (tracking || this.centerState == 1)) {
                int dotR = Theme.dotRadius;
                g.setColor(Theme.secondaryColor);
                if (this.dialImage == null) {
                    g.fillArc(cX - dotR, cY - dotR, dotR * 2, dotR * 2, 0, 360);
                } else {
                    g.drawImage(Theme.markerIcon, cX - dotR, cY - dotR, Graphics.LEFT | Graphics.TOP);
                }
            }

            // ── Reticle circle ───────────────────────────────────────────
            g.setColor(GuiMaster.highlightColor);
            // Without dialImage the circle uses stroke 2; with it, two 1 px circles 2 px apart.
            if (this.dialImage == null) {
                InteractionLock.applyStroke(g, 2);
                g.drawArc(cX - innerR, cY - innerR, ds, ds, 0, 360);
                InteractionLock.applyStroke(g, 1);
            } else {
                g.drawArc(cX - innerR, cY - innerR, ds, ds, 0, 360);
                g.drawArc(cX - innerR - 2, cY - innerR - 2, ds + 4, ds + 4, 0, 360);
            }

            // Nothing rotating is drawn while OrientationTracker is disabled, which setVisible
            // ties to visibility.
            if (OrientationTracker.isEnabled()) {
                switch (this.pointerState) {
                    case 1 -> Theme.compass.draw(g, cX, cY, OrientationTracker.getRawHeading());
                    case 2 -> Theme.compass.draw(g, cX, cY, OrientationTracker.getSmoothedHeading());
                    case 3 -> Theme.compass.draw(g, cX, cY, OrientationTracker.getStableHeading());
                    case 4 -> Theme.compass.draw(g, cX, cY, OrientationTracker.getHeading());
                }

                switch (this.compassMode) {
                    case 1 -> this.drawHeading(g, OrientationTracker.getStableHeading());
                    case 2 -> this.drawHeading(g, OrientationTracker.getHeading());
                    case 3 -> this.drawHeading(g, OrientationTracker.getStableHeading());
                    case 4 -> this.drawHeading(g, OrientationTracker.getHeading());
                }
            }
        }

        InteractionLock.applyStroke(g, false);
        // redraw is set on every call.
        redraw = true;
        return true;
    }

    private int touchX;

    private int touchY;

    @Override
    public boolean pointerDown(int x, int y) {
        // Remembers the press point so onTap can tell a tap from a drag.
        this.touchX = x;
        this.touchY = y;
        return false;
    }

    @Override
    public boolean onTap(int x, int y) {
        int dx = this.touchX - x;
        int dy = this.touchY - y;
        // Squares below 26 allow at most 5 px of movement on each axis.
        if (dx * dx < 26 && dy * dy < 26) {
            this.handleKey(8, 0);
        }

        return false;
    }

    /**
     * Codes 1, 2, 5 and 6 flip toggled and return 3 when it turns off or -1 when it turns on;
     * every other code returns 0 with no change. The case falls through to default, which returns
     * the result.
     */
    public int handleKey(int keyCode, int repeat) {
        int action = 0;
        switch(keyCode) {
            case 1:
            case 2:
            case 5:
            case 6:
                if (this.toggled) {
                    this.toggled = false;
                    action = 3;
                } else {
                    this.toggled = true;
                    action = -1;
                }
            default:
                return action;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        OrientationTracker.setEnabled(visible);
        // While following GPS the heading keeps the map rotation (Guard.check in draw).
        OrientationTracker.setActive(visible);
        // In forced layout with mode 1 the centre moves down by a third of the larger dimension,
        // e.g. 800 px high gives offset 266; otherwise a nonzero offset is cleared together with
        // offsetX and offsetY.
        if (visible && GuiMaster.forcedLayout && mode == 1) {
            ReticlePane.offset = height > width ? height / 3 : width / 3;
        } else if (ReticlePane.offset != 0) {
            ReticlePane.offsetX = 0;
            ReticlePane.offsetY = 0;
            ReticlePane.offset = 0;
        }

    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

    @Override
    public String toString() {
        return "ReticlePane";
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * Scratch image for the "N" measurement, drawn into only by the constructor.
     */
    Image buffer = null;

    /**
     * Half the medium bold font height; radius of each marker circle.
     */
    private int radius;

    /**
     * Prerendered marker, null when device feature 5 is present or the constructor failed; both
     * drawing paths check it.
     */
    private Image dialImage;

    /**
     * Baseline shift that centres a cardinal label on its marker.
     */
    private int labelOffset;

    /**
     * Flipped by handleKey and cleared by reset.
     */
    private boolean toggled;
}
