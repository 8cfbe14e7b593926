package unnamed;

public class InfoPane implements StatusDisplay, Widget, DisplayListener {
    /**
     * The three styles are copied from GuiMaster in the static initializer at the end of the
     * class, before any constructor measures them.
     */
    public static final MenuStyle smallFont;
    public static final MenuStyle mediumFont;
    public static final MenuStyle largeFont;
    private boolean visible;
    /**
     * Last text and index passed to setLine; setVisible resets text to null so the next setLine
     * with the same text is applied again.
     */
    private String text;
    private int textIndex;
    private boolean clicked;
    private boolean hasContent;
    private boolean showSatellites;
    private boolean showSatelliteLevels;
    /**
     * Absolute index of a line set through a negative index with non-empty text; while nonzero,
     * setLine calls with that positive index are ignored.
     */
    private int priority;
    private GpsFix satellite;
    private Position position;
    private boolean posOnTop;
    private int width;
    private int height;
    private int smallCharWidth;
    private int mediumCharWidth;
    private Transparency background;
    private String[] singleLine;
    private MenuNode menu;
    /**
     * Two slots: lines[0] is the top line and lines[1] a second line drawn in a highlighted box;
     * each slot is null or an array of wrapped rows that ends at its first null.
     */
    private String[][] lines;
    private MenuStyle[] lineStyles;
    /**
     * Holds the pixel height of each line's rows, not a width; draw uses lineWidths[0] as the
     * height of the top band and to place the icons, and setLineText keeps it at least iconWidth.
     */
    private int[] lineWidths;
    /**
     * How many 'o'-wide characters fit across the pane in each font; with a pane 240 pixels across
     * and a small 'o' 6 pixels wide, smallLineChars is 40.
     */
    private int smallLineChars;
    private int mediumLineChars;
    /**
     * -1 means no GPS link (or state 3), 0 means searching and a positive value counts the
     * satellites of a valid fix; draw shows the search text on 0 and passes the value to
     * drawSatelliteLevel.
     */
    private int satelliteCount;
    private int iconWidth;
    private Image hotMenuIcon;

    public InfoPane(WidgetSurface surface) {
        // The character widths must be set before setSize, which divides by them.
        this.smallCharWidth = smallFont.charWidth('o');
        this.mediumCharWidth = mediumFont.charWidth('o');
        this.background = new Transparency(false, GuiMaster.backlightAvailable);
        this.singleLine = new String[1];
        this.menu = null;
        this.lines = new String[2][];
        this.lineStyles = new MenuStyle[] { mediumFont, mediumFont };
        this.lineWidths = new int[2];
        this.setSize(surface.getViewHeight(), surface.getViewWidth());
        this.smallLineChars = this.height / this.smallCharWidth;
        this.mediumLineChars = this.height / this.mediumCharWidth;
        // Starts as "no GPS link" until updateSatellite reports a state.
        this.satelliteCount = -1;
        this.iconWidth = ImageLoader.get("map_level.png").getHeight();
        this.hotMenuIcon = ImageLoader.get("hot_menu.png");
        this.lineWidths[0] = this.iconWidth;

        try {
            // Registers the pane as listener of the option, then reads its current value once; any
            // failure is only logged and posOnTop stays false.
            OptionStore.getInstance().register(
                    "pos_on_top",
                    "false",
                    new OptionItem(256, 2, 2, "Positionsinfo in Kopfzeile",
                            null, "Positionsinfo in Kopfzeile", this));
            this.onSettingChanged("pos_on_top");
        } catch (Exception e) {
            ErrorLog.logError("InfoPane init err", e);
        }

        // Only touch screens get the floating menu; elsewhere addMenuItem returns null and the
        // menu is never drawn or clicked.
        if (GuiMaster.getInstance().canvas.isTouchEnabled()) {
            this.menu = new MenuNode();
            this.menu.floating = true;
        }

        this.background.setColor(-1059004192);
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        this.text = null;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    public void setSize(int height, int width) {
        // The pane lies across the top of the screen, so its height field takes the screen width.
        this.width = height;
        this.height = width;
        this.smallLineChars = this.height / this.smallCharWidth;
        this.mediumLineChars = this.height / this.mediumCharWidth;
    }

    @Override
    public void onSettingChanged(String key) {
        // Any key rereads pos_on_top, the only option this pane registers.
        this.posOnTop = OptionStore.getInstance().getBoolean("pos_on_top");
    }

    public void setText(String text) {
        this.setLine(text, 0);
    }

    @Override
    public void setLine(String text, int index) {
        // The update is skipped only when the index and the very same string object both repeat.
        if (index != this.textIndex || text != this.text) {
            this.textIndex = index;
            this.text = text;
            // a negative index marks a line that keeps priority until cleared
            if (index < 0) {
                index *= -1;
                if (text != null && text != "") {
                    this.priority = index;
                } else {
                    this.priority = 0;
                }
            } else if (this.priority != 0 && this.priority == index) {
                return;
            }

            // Folds the now positive index into the two slots: 2 writes slot 0, 3 writes slot 1.
            index %= this.lines.length;

            try {
                // This one literal clears the line instead of laying it out.
                if ("ape@map 1.2.4" == text) {
                    this.lines[index] = null;
                } else {
                    this.setLineText(text, index);
                }
            } catch (Exception e) {
                // Layout errors are only printed, never passed to the caller.
                e.printStackTrace();
            }

        }
    }

    public boolean hasLine(int index) {
        return this.lines[index] != null;
    }

    public int[] setPosition(Position position) {
        // Stored for the position readout drawn when posOnTop is set; the result is always null.
        this.position = position;
        return null;
    }

    /**
     * Each added item relayouts the menu and marks the pane as having content; without a touch
     * menu the item is dropped and null returned.
     */
    @Override
    public Object addMenuItem(String label, String command, MenuListener listener, Object data) {
        Object item;
        if (this.menu != null) {
            item = this.menu.addMenuItem(label, command, listener, data);
            this.menu.layout();
            this.hasContent = true;
        } else {
            item = null;
        }

        return item;
    }

    /**
     * hasContent follows the number of items left; the result is always false, whether or not an
     * item was removed.
     */
    @Override
    public boolean removeMenuItem(Object item) {
        if (this.menu != null) {
            this.menu.removeItem(item);
            this.hasContent = this.menu.getItemCount() > 0;
        } else {
            this.hasContent = false;
        }

        return false;
    }

    /**
     * Empties the menu so draw and handleClick skip it until addMenuItem adds items again.
     */
    public boolean clearState() {
        if (this.menu != null) {
            this.menu.removeAll();
        }

        this.hasContent = false;
        return true;
    }

    public GpsFix getSatellite() {
        return this.satellite;
    }

    public void setShowSatellites(boolean showSatellites) {
        // Turning satellites on asks EventSource for an update so the level icon can be refreshed.
        this.showSatellites = showSatellites;
        if (showSatellites) {
            EventSource.requestUpdate();
        }

    }

    public boolean isShowingSatellites() {
        return this.showSatellites;
    }

    public void setShowSatelliteLevels(boolean showSatelliteLevels) {
        this.showSatelliteLevels = showSatelliteLevels;
    }

    public boolean containsPoint(int x, int y) {
        int size = this.lineWidths[0];
        int limit = size + size / 2;
        return x >= 0 && x <= limit && y >= 0 && y <= limit;
    }

    /**
     * Only state 1 with a fix at a valid position stores the satellite count; a fix with zero
     * satellites keeps its count but leaves satellite null, and the position is taken over only
     * while satellites are shown.
     */
    public void updateSatellite(int state, GpsFix fix) {
        if (state == 1 && fix != null) {
            Position fixPosition = fix.getPosition();
            if (fixPosition.isValid()) {
                this.satelliteCount = fix.getSatelliteCount();
                this.satellite = this.satelliteCount <= 0 ? null : fix;
                if (this.showSatellites) {
                    this.position = fixPosition;
                }

                return;
            }
        }

        // Every other case drops the fix: state 3 gives -1 (the map icon), any other state 0 (the
        // search text).
        this.satellite = null;
        this.satelliteCount = state == 3 ? -1 : 0;
    }

    /**
     * Chooses among three images: the _rec set while showSatelliteLevels is on, the plain set
     * otherwise, and map_level for a negative level or hidden satellites. Example: 7 satellites
     * shown become level 4; a count of -1 gives map_level.
     */
    public void drawSatelliteLevel(Graphics g, int level) {
        Image image;
        if (!this.showSatellites) {
            level = -1;
        } else if (level > 4) {
            // The level is the satellite count: 4 and more show the full level.
            level = 4;
        }

        if (this.showSatelliteLevels) {
            if (level >= 0) {
                switch (level) {
                case 0:
                default:
                    image = ImageLoader.get("sat_level_0_rec.png");
                    break;
                case 1:
                    image = ImageLoader.get("sat_level_1_rec.png");
                    break;
                case 2:
                    image = ImageLoader.get("sat_level_2_rec.png");
                    break;
                case 3:
                    image = ImageLoader.get("sat_level_3_rec.png");
                    break;
                case 4:
                    image = ImageLoader.get("sat_level_4_rec.png");
                }
            } else {
                image = ImageLoader.get("map_level.png");
            }
        } else if (level >= 0) {
            switch (level) {
            case 0:
            default:
                image = ImageLoader.get("sat_level_0.png");
                break;
            case 1:
                image = ImageLoader.get("sat_level_1.png");
                break;
            case 2:
                image = ImageLoader.get("sat_level_2.png");
                break;
            case 3:
                image = ImageLoader.get("sat_level_3.png");
                break;
            case 4:
                image = ImageLoader.get("sat_level_4.png");
            }
        } else {
            image = ImageLoader.get("map_level.png");
        }

        if (image != null) {
            // Drawn at the left edge on the same vertical centre (iconY) that draw uses for the
            // top band.
            g.drawImage(image, 3, this.lineWidths[0] / 2 + 4, Graphics.LEFT | Graphics.VCENTER);
        }

    }

    private boolean isReadyToShow() {
        return GuiMaster.instance != null
                && GuiMaster.instance.canvas != null
                && AppRegistry.getInstance() != null;
    }

    @Override
    public synchronized boolean draw(Graphics g) {
        String first;
        if (this.lines[0] == null) {
            first = null;
        } else {
            first = this.lines[0][0];
        }

        int iconSize = this.lineWidths[0];
        int iconY = iconSize / 2 + 4;
        MenuStyle style;
        int y;
        if (this.lines[1] == null) {
            // this.height is the horizontal extent here, so the band spans the pane less 3 pixels
            // on each side.
            this.background
                    .paint(g, 3, 3, this.height - 6, iconSize + 3);
            style = this.lineStyles[0];
            g.setColor(GuiMaster.highlightColor);
            g.setFont(style);
            if (this.satelliteCount == 0) {
                g.drawString("Suche nach Satelliten...", this.height / 2, 7, Graphics.HCENTER | Graphics.TOP);
            } else if (first != null) {
                g.drawString(first, this.height / 2, 7, Graphics.HCENTER | Graphics.TOP);
            } else if (this.posOnTop && this.position != null) {
                g.setFont(smallFont);
                if (GuiMaster.perspectiveEnabled) {
                    g.drawString(this.position.toDisplayString(), this.height / 2,
                            7, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(this.position.toDisplayString(), this.height - 4,
                            7, Graphics.RIGHT | Graphics.TOP);
                }
            } else {
                g.drawImage(ImageLoader.get("apemap.png"), this.height / 2,
                        iconY, Graphics.HCENTER | Graphics.VCENTER);
            }

            // In this layout the menu starts under the hot-menu icon, not under the text.
            y = this.hotMenuIcon.getHeight() + 1;
            this.drawSatelliteLevel(g, this.satelliteCount);
        } else {
            // The background's height is the sum of both lines' heights.
            int total = 0;

            for (int line = 0; line < this.lines.length; ++line) {
                total += this.lineWidths[line];
            }

            if (this.lines[1] != null && this.lines[1][0] != null) {
                this.background.paint(g, 3, 3, this.height - 6, total + 5);
                g.setColor(GuiMaster.shadowColor);
                g.fillRoundRect(3, this.lineWidths[0] + 6,
                        this.height - 7,
                        this.lineWidths[1] + 4, 9, 9);
                g.setColor(GuiMaster.highlightColor);
                g.fillRoundRect(4, this.lineWidths[0] + 7, this.height - 9,
                        this.lineWidths[1] + 2, 7, 7);
            } else {
                this.background.paint(g, 3, 3, this.height - 6, total + 3);
            }

            y = 0;

            for (int line = 0; line < this.lines.length; ++line) {
                if (this.lines[line] != null) {
                    for (int part = 0; part < this.lines[line].length; ++part) {
                        String value = this.lines[line][part];
                        if (value == null) {
                            break;
                        }

                        style = this.lineStyles[line];
                        // line 1 stands white in its highlighted box
                        g.setColor(line == 0 ? GuiMaster.highlightColor : 0xFFFFFF);
                        g.setFont(style);
                        if (line == 0) {
                            // line 0 starts at the top: its rows stand one font height apart,
                            // and the lines below start under its whole block
                            if (value != null) {
                                g.drawString(value.trim(), this.height / 2,
                                        part * style.getHeight() + 7, Graphics.HCENTER | Graphics.TOP);
                            }

                            y = this.lineWidths[line];
                        } else {
                            g.drawString(value.trim(), 7,
                                    y + 7, Graphics.LEFT | Graphics.TOP);
                            y += style.getHeight();
                        }
                    }
                } else if (line == 0) {
                    if (this.posOnTop && this.position != null) {
                        g.setFont(smallFont);
                        if (GuiMaster.perspectiveEnabled) {
                            g.drawString(this.position.toDisplayString(),
                                    this.height / 2, 7, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawString(
                                    this.position.toDisplayString(),
                                    this.height - 4, 7, Graphics.RIGHT | Graphics.TOP);
                        }
                    } else {
                        g.drawImage(ImageLoader.get("apemap.png"),
                                this.height / 2, iconY, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    y += this.lineWidths[line];
                }
            }

            this.drawSatelliteLevel(g, this.satelliteCount);
            y += 4;
        }

        // The menu goes 7 pixels under the text, matching the text's top offset.
        int menuY = y + 7;
        if (GuiMaster.perspectiveEnabled) {
            g.drawImage(this.hotMenuIcon, this.height - 6, iconY, Graphics.RIGHT | Graphics.VCENTER);
        }

        if (this.hasContent && this.menu != null && this.isReadyToShow()) {
            int spacing;
            // Spacing is a fiftieth of the larger side: 480 pixels give 9.
            if (this.height > this.width) {
                spacing = this.height / 50;
            } else {
                spacing = this.width / 50;
            }

            this.menu.setSpacing(spacing);
            this.menu.paint(spacing, menuY + spacing, g);
        }

        return true;
    }

    /**
     * Three outcomes: null text empties the line; text shorter than smallLineChars stays one row
     * in medium or small font; longer text is wrapped into rows. Each stored row adds one font
     * height to lineWidths[index].
     */
    private synchronized void setLineText(String text, int index) {
        int lineCount = 0;
        if (text != null) {
            int length = text.length();
            if (length < this.smallLineChars) {
                String[] single;
                // Slot 0 reuses one shared one-element array; other slots get a new one each time.
                if (index == 0) {
                    single = this.singleLine;
                } else {
                    single = new String[1];
                }

                single[0] = text.replace('_', ' ');
                this.lines[index] = single;
                if (length <= this.mediumLineChars) {
                    if (index == 0 && this.lineStyles[index] == smallFont) {
                        this.lineWidths[index] = smallFont.getHeight();
                    } else {
                        this.lineStyles[index] = mediumFont;
                        this.lineWidths[index] = mediumFont.getHeight();
                    }
                } else if (length <= this.smallLineChars) {
                    this.lineStyles[index] = smallFont;
                    this.lineWidths[index] = smallFont.getHeight();
                } else {
                    this.lines[index] = null;
                    this.lineWidths[index] = 0;
                }

                // the short text keeps the icon-height minimum too
                if (this.iconWidth > this.lineWidths[0]) {
                    this.lineWidths[0] = this.iconWidth;
                }
                return;
            }

            int lineHeight;
            // More than 6 medium rows switches to the small font. Arrays get length + 1 slots, as
            // every row but the first holds at least one character; spare slots stay null.
            if (length / this.mediumLineChars > 6) {
                // Example with mediumLineChars 30: 200 characters give 6 and keep the medium font,
                // 210 give 7 and switch to small.
                this.lineStyles[index] = smallFont;
                this.lines[index] = new String[length + 1];
                lineHeight = smallFont.getHeight();
            } else {
                this.lineStyles[index] = mediumFont;
                this.lines[index] = new String[length + 1];
                lineHeight = mediumFont.getHeight();
            }

            // wrap the text at word boundaries to fit the pane
            Tokenizer tokenizer = new Tokenizer(text.trim(), " -,\n", true);
            StringBuffer buffer = new StringBuffer();
            this.lineWidths[index] = 0;
            // Rows may use the pane's width less 16 pixels.
            int maxWidth = this.height - 16;
            int lineWidth = 0;

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int tokenWidth = this.lineStyles[index].stringWidth(token);
                int newWidth = lineWidth + tokenWidth;
                // A token that would overflow stores the current row and starts the next, whose
                // width is then the token alone. Example: maxWidth 224, row at 200, token 30: 230
                // exceeds 224, so the row is stored and the new row is 30 wide.
                if (newWidth > maxWidth) {
                    this.lines[index][lineCount] = buffer.toString().replace('_', ' ');
                    this.lineWidths[index] += lineHeight;
                    buffer = new StringBuffer();
                    lineCount++;
                } else {
                    tokenWidth = newWidth;
                }

                buffer.append(token);
                lineWidth = tokenWidth;
            }

            // The last partial row is stored as well.
            if (buffer.length() > 0) {
                this.lines[index][lineCount] = buffer.toString().replace('_', ' ');
                this.lineWidths[index] += lineHeight;
            }
        } else {
            this.lines[index] = null;
            this.lineWidths[index] = 0;
        }

        if (this.iconWidth > this.lineWidths[0]) {
            this.lineWidths[0] = this.iconWidth;
        }

    }

    @Override
    public String toString() {
        return "infoPane";
    }

    /**
     * A press counts only when the menu exists, has items and the GUI is up; a hit is passed to
     * InteractionLock.consume and the result is kept in clicked.
     */
    public boolean handleClick(int x, int y) {
        if (this.hasContent && this.isReadyToShow() && this.menu != null) {
            this.clicked = this.menu.pointerPressed(x, y);
            if (this.clicked) {
                InteractionLock.consume();
            }
        } else {
            this.clicked = false;
        }

        return this.clicked;
    }

    static {
        // The constructor measures these styles, so GuiMaster's styles need to be set when this
        // class is loaded.
        smallFont = GuiMaster.smallItemStyle;
        mediumFont = GuiMaster.mediumItemStyle;
        largeFont = GuiMaster.largeItemStyle;
    }
}
