package unnamed;

/** Icons of the app by name, from the class path (see ImageLoader). */
public class Resources {

	public static Image loadImage(String name) {
		return ImageLoader.get(name);
	}

	/** The image at path, or null when it is missing. Every icon is cached, whatever cached says. */
	public static Image getImage(String path, boolean cached) {
		return ImageLoader.get(path);
	}
}
