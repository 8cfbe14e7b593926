package unnamed;

/** The entry lists of the app's choice options. */
public class DefaultOptions {
	/** "map rotation": 0 none, 1 north/south only, 2 all four directions. */
	public static String[] ROTATIONS = { "Keine", "Nord/Süd", "Alle Richtungen" };
	/** "display light": 0 off, 1 to 4 are 10, 30, 50 and 70 %. */
	public static String[] backlightLevels = { "Aus", "10%", "30%", "50%", "70%" };
	/** "direction pointer": none, then raw, pending, stable and plain heading. */
	public static String[] directionPointer = { "Aus", "Roh", "Geglättet", "Stabil", "Normal" };
	/** "compass": 0 is a full-screen crosshair without ring, 1 to 4 pick the heading source. */
	public static String[] compass = { "Fadenkreuz", "Roh", "Geglättet", "Stabil", "Normal" };
	/** "central point": hidden, always, only while tracking. */
	public static String[] centralPoint = { "Aus", "Immer", "Beim Tracken" };
	/** "auto track mode": 0 hides the route overlay, 1 shows it while guidance has no track, 2 always. */
	public static String[] autoTrack = { "Aus", "Ohne Zielführung", "Immer" };
}
