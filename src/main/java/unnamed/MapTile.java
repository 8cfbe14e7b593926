/*
 * Reads the NMS recipient list from nms.txt in the data folder and turns each usable line into an
 * immutable MapTile with a name, a number and a menu-visibility flag. load is the only place the
 * list is built; the getters then serve the menu, and hasNumber tells whether an entry can be sent
 * to.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import fendelor.apps.navBrowser.NavBrowser;

/**
 * An NMS recipient. The recipients are kept in "nms.txt" in the data folder, one a line:
 * "name;number" or "name;number;hidden" for one left out of the menu.
 */
public class MapTile {

    private final String name, number;
    private final boolean visible;

    public MapTile(String name, String number, boolean visible) {
        this.name = name;
        this.number = number;
        this.visible = visible;
    }

    /**
     * Reads the recipients; type 0x100 is the NMS recipient list. Returns null when there is none.
     */
    public static MapTile[] load(int type) throws Exception {
        // Any other type gives null, just as a missing file does, so callers must check for null
        // before using the array.
        if (type != 0x100) {
            return null;
        }
        File f = new File(NavBrowser.dataFolder(), "nms.txt");
        if (!f.exists()) {
            return null;
        }
        Vector v = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(f));
        try {
            for (String line; (line = in.readLine()) != null;) {
                // The whole line is trimmed first, so a "#" after leading spaces still marks a
                // comment. An empty line splits into one empty field and the next test skips it.
                String[] p = line.trim().split(";");
                if (p[0].length() > 0 && !p[0].startsWith("#")) {
                    // A missing number becomes "", so hasNumber is false. Only an exact third
                    // field "hidden" hides the entry: "A;1;hidden" is invisible, while "A;1;x"
                    // stays visible.
                    v.addElement(new MapTile(p[0].trim(), p.length > 1 ? p[1].trim() : "",
                            !(p.length > 2 && p[2].trim().equals("hidden"))));
                }
            }
        } finally {
            in.close();
        }
        MapTile[] r = new MapTile[v.size()];
        v.copyInto(r);
        return r;
    }

    /** True when the entry has a number to send to. */
    public boolean hasNumber() {
        return number.length() > 0;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getName() {
        return name;
    }

    /** The phone number the position is sent to. */
    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return name;
    }
}
