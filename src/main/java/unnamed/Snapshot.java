package unnamed;

/**
 * A rendered frame of the map, kept for the scale and level animations. Every snapshot is a
 * Image (the image type), which is what the map view renders into.
 */
public abstract class Snapshot {
}
