/*
 * A splash layer that shows its image and caption and becomes visible as soon as it is
 * constructed.
 */
package unnamed;

/**
 * The first splash of the map canvas: the logo with an optional caption, shown until a map opens.
 */
public class LogoSplash extends SplashLayer {

	public LogoSplash(MapCanvas owner, String image, String caption, int w, int h) {
		super(owner, w, h);
		showMessage(image, caption);
		setVisible(true);
	}
}
