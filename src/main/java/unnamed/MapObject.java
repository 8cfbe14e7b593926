/*
 * Base of map sheets and map sets. Subclasses supply getMapData, and validate and covers both work
 * on that sheet. validate reports an incomplete sheet with code 1 and a German message.
 */
package unnamed;

/**
 * A map sheet (TapEvent, type 1, a level of a set) or a map set with levels (RouteObject, type 2,
 * the objects of the map catalogue; a single sheet's descriptor gives a set of one level).
 */
public abstract class MapObject {

    /** Bits: 0x04 and 0x10 mark header objects without track menus, 0x08 preloads levels. */
    public int attributes;

    /** Catalogue type bit, matched by RouteObject.byType masks. */
    public int type;

    /** Path of the descriptor the object was read from. */
    protected String id;

    public Object getId() {
        return id;
    }

    /**
     * Returns 0 when the object can be shown, otherwise a non-zero code with the reason
     * appended to msg.
     */
    public int validate(StringBuffer msg) {
        TapEvent map = getMapData();
        // A sheet counts as complete when it has a positive size and its info has a tile template;
        // nothing else is checked here.
        if (map == null || map.width <= 0 || map.height <= 0 || map.getInfo().urlTemplate == null) {
            msg.append("Karte " + id + " ist unvollst\u00e4ndig!");
            return 1;
        }
        return 0;
    }

    /**
     * The map sheet to show for this object.
     */
    public abstract TapEvent getMapData();

    public boolean covers(Position p) {
        TapEvent map = getMapData();
        // No sheet means no coverage.
        return map != null && map.contains(p);
    }
}
