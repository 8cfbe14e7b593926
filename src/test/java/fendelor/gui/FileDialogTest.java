package fendelor.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import javax.microedition.lcdui.Display;

import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;
import unnamed.AppRegistry;
import unnamed.IconList;

@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class FileDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void explore() throws Exception {
		File d = tmp.newFolder("data");
		Files.write(new File(d, "a.trk").toPath(), "47.1 11.2 500\n47.2 11.3 510\n".getBytes());
		Files.write(new File(d, "notes.txt").toPath(), "x".getBytes());
		new File(d, "sub").mkdir();
		Files.write(new File(d, "sub/c.trk").toPath(), "47.1 11.2 500\n".getBytes());
		AppDriver app = new AppDriver().start(d.getPath());
		AppRegistry.session().trackManager().openTrack();
		app.play("wait 500; shot f1.png");
		System.out.println("CUR " + Display.getInstance().getCurrent());
		app.play("tap 240 102; wait 300; shot f2.png; tap 240 54; wait 300; shot f3.png; tap 240 150; wait 300; shot f4.png");
		System.out.println("CUR " + Display.getInstance().getCurrent());
		AppRegistry.session().trackManager().openTrack();
		app.play("wait 500; tap 240 727; wait 300; shot f5.png; key BACK; wait 300; shot f6.png");
		System.out.println("CUR " + Display.getInstance().getCurrent());
	}
}
