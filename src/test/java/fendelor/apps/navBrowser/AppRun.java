/*
 * A single JUnit test that runs whatever script and data folder the system properties name through
 * AppDriver, then stops the app.
 */
package fendelor.apps.navBrowser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app on Robolectric as a user would, from a script of user actions (see
 * AppDriver), and saves what the screen shows as PNG files in target/screens.
 *
 * mvn -B test -Dtest=AppRun -Ddata=sample -Dscript="wait 3000; shot start.png"
 *
 * The script is ';'-separated steps or a file name; the data folder (-Ddata, default "sample")
 * is copied into the app's data folder first.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppRun {
	@Test
	public void run() throws Exception {
		// Without the property, only a start screenshot is taken.
		String script = System.getProperty("script", "shot start.png");
		// A value naming an existing file is replaced by that file's text, which play splits on
		// ';' and new lines.
		if (new File(script).isFile())
			script = new String(Files.readAllBytes(Paths.get(script)));
		AppDriver app = new AppDriver().start(System.getProperty("data", "sample"));
		app.play(script);
		app.stop();
	}
}
