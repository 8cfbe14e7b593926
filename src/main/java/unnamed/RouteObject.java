/*
 * Plays two roles. An instance is a map set: levels holds LevelEntry objects and index selects the
 * current one. The statics keep a catalogue read from the data folder. findByType loads it lazily
 * through loadCatalogue, scan and read, and reloads it when the data folder changes; find then
 * filters by coverage. changeLevel and setScaleLimit only move index, and getMapData returns the
 * level it points to.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Vector;

import fendelor.apps.navBrowser.NavBrowser;

/**
 * A map set: several map sheets of one area as zoom levels, index 0 the most detailed. Also holds
 * the catalogue of the maps in the data folder.
 *
 * A map descriptor is a text file "*.map" in the data folder or one of its sub folders, with
 * "key=value" lines and '#' comments: name, width, height (pixels), tilewidth, tileheight, url
 * (tile path template relative to the descriptor, %x and %y the column and row from 0), north,
 * west, south, east (degrees at the map edges), attributes. A file with "[level]" sections is a
 * map set: the keys before the first section belong to the set (name, attributes), each section
 * describes one level sheet (with "level" its name and "scale" its scale number). A file without
 * sections is a single sheet, read as a map set of that one level.
 */
public class RouteObject extends MapObject {

    /** The levels (LevelEntry), index 0 the most detailed. */
    public Vector levels = new Vector();

    private String name;
    private int index;

    private static MapObject[] catalogue;
    private static File catalogueFolder;

    public RouteObject(String name, String id) {
        // Type 2 marks a map set for the type bits that findByType tests.
        this.type = 2;
        this.name = name;
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public int getLevelCount() {
        return levels.size();
    }

    public TapEvent get(int i) {
        return ((LevelEntry) levels.elementAt(i)).map;
    }

    @Override
    public TapEvent getMapData() {
        // An empty set gives null instead of failing on elementAt.
        return levels.isEmpty() ? null : get(index);
    }

    public String getLevelName() {
        return levels.isEmpty() ? "" : ((LevelEntry) levels.elementAt(index)).name;
    }

    /**
     * Moves by delta levels (positive: coarser), kept within the set.
     */
    public void changeLevel(int delta) {
        // Clamped to the set: with 3 levels at index 2, changeLevel(1) stays at 2. An empty set
        // gives min(-1, …) and then max(0, …), so 0.
        index = Math.max(0, Math.min(levels.size() - 1, index + delta));
    }

    /**
     * Selects the coarsest level whose scale number is at most limit (level 0 if none is).
     */
    public void setScaleLimit(int limit) {
        int i = 0;
        // The walk stops at the first next level whose scale exceeds limit. With scales 5000,
        // 25000 and 100000 and limit 30000, it moves to index 1 and stops there.
        while (i + 1 < levels.size() && ((LevelEntry) levels.elementAt(i + 1)).scale <= limit) {
            i++;
        }
        index = i;
    }

    @Override
    public boolean covers(Position p) {
        // A set covers p when any of its levels does, not only the current one.
        for (int i = 0; i < levels.size(); i++) {
            if (get(i).contains(p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A filter for find: the catalogue type bits to match (1 map sheets, 2 map sets).
     */
    public static int byType(int typeMask) {
        return typeMask;
    }

    /**
     * The catalogue objects of the given type bits that cover p.
     */
    public static MapObject[] find(int typeMask, Position p) {
        MapObject[] all = findByType(typeMask);
        Vector v = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (all[i].covers(p)) {
                v.addElement(all[i]);
            }
        }
        MapObject[] r = new MapObject[v.size()];
        v.copyInto(r);
        return r;
    }

    /**
     * The catalogue objects of the given type bits, in file name order.
     */
    public static synchronized MapObject[] findByType(int typeMask) {
        // read afresh for another data folder (a new start)
        File folder = NavBrowser.instance != null ? NavBrowser.dataFolder() : null;
        // The catalogue is read on first use, and again when a known data folder differs from the
        // one it was read for. With no NavBrowser instance the cached catalogue stays.
        if (catalogue == null || folder != null && !folder.equals(catalogueFolder)) {
            catalogueFolder = folder;
            catalogue = loadCatalogue();
        }
        Vector v = new Vector();
        for (int i = 0; i < catalogue.length; i++) {
            // Bit test: mask 3 returns sheets and sets, mask 2 only sets.
            if ((catalogue[i].type & typeMask) != 0) {
                v.addElement(catalogue[i]);
            }
        }
        MapObject[] r = new MapObject[v.size()];
        v.copyInto(r);
        return r;
    }

    private static MapObject[] loadCatalogue() {
        Vector found = new Vector();
        // Any failure, such as no data folder, is logged and leaves the entries found so far
        // instead of throwing.
        try {
            File dir = NavBrowser.dataFolder();
            // Depth 1 scans the data folder and its direct sub folders only. The URL grows with
            // each folder and is passed to read as the descriptor's folder URL.
            scan(dir, "file://" + dir.getAbsolutePath() + "/", found, 1);
        } catch (Exception e) {
            ErrorLog.log("Kartenverzeichnis nicht lesbar", e);
        }
        MapObject[] r = new MapObject[found.size()];
        found.copyInto(r);
        return r;
    }

    private static void scan(File dir, String url, Vector found, int depth) {
        String[] names = dir.list();
        if (names == null) {
            return;
        }
        // Sorting gives the catalogue its file name order per folder, with sub folder entries
        // placed where the folder name sorts.
        java.util.Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            if (f.isDirectory() && depth > 0) {
                scan(f, url + names[i] + "/", found, depth - 1);
            } else if (names[i].toLowerCase().endsWith(".map")) {
                try {
                    found.addElement(read(f, url));
                } catch (Exception e) {
                    ErrorLog.log("Karte " + f + " nicht lesbar", e);
                }
            }
        }
    }

    /**
     * Reads a descriptor; prefix is the URL of its folder.
     */
    static MapObject read(File f, String prefix) throws Exception {
        Vector sections = new Vector();
        Hashtable keys = new Hashtable();
        // Section 0 holds the keys before the first [level] line. Each [level] line, matched
        // ignoring case, starts a new table for the keys that follow.
        sections.addElement(keys);
        BufferedReader in = new BufferedReader(new FileReader(f));
        try {
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.equalsIgnoreCase("[level]")) {
                    keys = new Hashtable();
                    sections.addElement(keys);
                } else if (eq > 0 && !line.startsWith("#")) {
                    keys.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
                }
            }
        } finally {
            in.close();
        }
        Hashtable head = (Hashtable) sections.elementAt(0);
        // a single sheet is a map set of one level
        if (sections.size() == 1) {
            // The head table is added again as section 1, so a plain sheet's keys serve as both
            // set keys and level keys.
            sections.addElement(head);
        }
        String name = head.containsKey("name") ? (String) head.get("name") : f.getName();
        RouteObject set = new RouteObject(name, f.getPath());
        if (head.containsKey("attributes")) {
            set.attributes = Integer.parseInt((String) head.get("attributes"));
        }
        // Sections from 1 become levels in file order, so the first section in the file is level
        // index 0.
        for (int i = 1; i < sections.size(); i++) {
            Hashtable level = (Hashtable) sections.elementAt(i);
            if (!level.containsKey("name")) {
                // A level without its own name takes the set name, which is itself the file name
                // when the head has none.
                level.put("name", name);
            }
            // The level id is the descriptor path plus "#" and the section number, such as
            // "maps/a.map#2" for the second level.
            TapEvent map = new TapEvent(level, prefix, f.getPath() + "#" + i);
            String levelName = level.containsKey("level") ? (String) level.get("level") : "Level " + i;
            // A missing scale counts as 0. A non-numeric scale throws NumberFormatException out of
            // read, so scan skips the whole file.
            int scale = level.containsKey("scale") ? Integer.parseInt((String) level.get("scale")) : 0;
            set.levels.addElement(new LevelEntry(map, levelName, scale));
        }
        return set;
    }
}
