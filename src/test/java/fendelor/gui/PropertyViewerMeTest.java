/*
 * Drives the settings screen with taps on the 480x800 screen. start writes a demo map and an
 * optional settings.txt into the temporary data folder. openViewer reaches the viewer through the
 * main menu, and choose opens one option's editor and picks an entry of its choice list. The tests
 * then answer the "Frage" question, save the profile or restart the app. Results are checked
 * through the NMS menu slot, OrientationTracker.state and the key=value files the app writes into
 * its data folder.
 */
package fendelor.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;

import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;
import fendelor.apps.navBrowser.NavBrowser;
import unnamed.DialogButton;
import unnamed.GuiMaster;
import unnamed.OrientationTracker;

/** The settings viewer edits an option after the question, the option is kept, the profile is saved. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PropertyViewerMeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	AppDriver start(String settings) throws Exception {
		write(new File(tmp.getRoot(), "demo.map"), "name=Demo\n[level]\nlevel=Detail\nscale=10000\nwidth=1024\n"
				+ "height=1024\nurl=l0/%x_%y.png\nnorth=48.20\nwest=11.50\nsouth=48.11\neast=11.635\n");
		// With null no settings.txt is written, so the app starts from its defaults.
		if (settings != null)
			write(new File(tmp.getRoot(), "settings.txt"), settings);
		return new AppDriver().start(tmp.getRoot().getPath());
	}

	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	/** The key=value lines of the file (java.util.Properties), none when it is missing. */
	static Properties read(File f) throws Exception {
		Properties p = new Properties();
		// A missing file leaves the Properties empty, so get returns null. The declined-edit test
		// relies on this for an option that was never stored.
		if (f.isFile())
			try (Reader in = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
				p.load(in);
			}
		return p;
	}

	static DialogButton current() {
		return GuiMaster.getDisplay().getCurrent();
	}

	static boolean nmsMenuShown() {
		return NavBrowser.instance.gui.getMenuController().getItem(5).visible;
	}

	/** The user's exit: main menu, "Beenden"; the app's activity ends. */
	static void exit(AppDriver app) throws Exception {
		app.play("tap 20 725; tap 90 407");
		app.stop();
	}

	/** Main menu, then "Einstellungen". */
	static PropertyViewerMe openViewer(AppDriver app) throws Exception {
		app.play("tap 20 725; tap 90 359");
		assertEquals("Einstellungen", current().getTitle());
		return (PropertyViewerMe) current();
	}

	/** Taps the item of the form (not scrolled yet) at index, at y within it (-1: its middle); scrolls to it first. */
	static void tapItem(AppDriver app, Form form, int index, int y) throws Exception {
		Bitmap s = app.screen();
		int title = 0, top = 6, total = 6;
		// Counts the rows at the top of the screen whose pixel at x=2 has this colour, and takes
		// that count as the title bar's height.
		while (s.getPixel(2, title) == 0xff0686ff)
			title++;
		for (int i = 0; i < form.size(); i++) {
			// Each item's height at width 464 plus 8 pixels of spacing is added to total. It is
			// added to top only for items before index, giving the item's y offset within the
			// form.
			int h = form.get(i).height(464) + 8;
			total += h;
			top += i < index ? h : 0;
		}
		top += title + (y < 0 ? form.get(index).height(464) / 2 : y);
		// The scroll is clamped between 0 and what the form can scroll, which is total minus the
		// visible height (bottom - title). It moves the target up to about y=400. Example: top
		// 700, total 900 and a visible 600 give min(300, 300) = 300, so the drag runs from 600 to
		// 300 and the tap lands at y=400.
		int bottom = s.getHeight() - form.commandBarHeight(), scroll = Math.max(0, Math.min(top - 400,
				total - (bottom - title)));
		if (scroll > 0)
			app.play("drag 240 600 240 " + (600 - scroll) + " 20");
		app.play("tap 100 " + (top - scroll));
	}

	/** Opens the editor of the option from the viewer and picks the entry of its choice list. */
	static void choose(AppDriver app, PropertyViewerMe viewer, String key, int entry) throws Exception {
		// Finds the option's row by rowKey and taps its middle, which opens the editor as a new
		// PropertyViewerMe.
		for (int i = 0; i < viewer.size(); i++)
			if (((PropertyViewerMe.Row) viewer.get(i)).rowKey.equals(key))
				tapItem(app, viewer, i, -1);
		PropertyViewerMe editor = (PropertyViewerMe) current();
		assertNotSame(viewer, editor);
		ChoiceGroup cg = (ChoiceGroup) editor.get(editor.size() - 1);
		// The choice list is the editor's last item, and each entry gets an equal share of its
		// height. With 3 entries in a list 120 high, entry 2 is tapped at y = 2*40 + 20 = 100
		// within the list.
		int row = cg.height(464) / cg.size();
		tapItem(app, editor, editor.size() - 1, entry * row + row / 2);
		assertEquals(entry, cg.getSelectedIndex());
		// The command at 360,730 asks the question. In the question, 120,730 accepts (the viewer
		// comes back with the option applied) and 360,730 declines.
		app.play("tap 360 730");
		assertEquals("Frage", current().getTitle());
	}

	@Test
	public void editedOptionTakesEffectIsKeptAndProfileSaved() throws Exception {
		AppDriver app = start(null);
		PropertyViewerMe viewer = openViewer(app);
		assertFalse(nmsMenuShown());
		choose(app, viewer, "use NMS", 0);
		app.play("tap 120 730; wait 500");
		assertSame(viewer, current());
		assertTrue("the NMS menu is there now", nmsMenuShown());
		// settings.txt holds the new value right after the question is accepted.
		assertEquals("true", read(new File(app.data, "settings.txt")).get("use NMS"));

		// On the viewer itself, 360,730 saves the profile.
		app.play("tap 360 730; wait 1000");
		assertEquals("Profil erfolgreich gespeichert unter:", current().getTitle());
		Properties profile = read(new File(app.data, "profile.txt"));
		assertEquals("true", profile.get("use NMS"));
		// The profile holds every option, including the unchanged "map rotation" at "0".
		assertEquals("every option", "0", profile.get("map rotation"));

		app.play("tap 240 730; tap 120 730");
		Object before = NavBrowser.instance.gui;
		exit(app);
		// A second AppDriver on the same folder must read the settings.txt written by the first
		// run.
		app = new AppDriver().start(tmp.getRoot().getPath());
		assertNotSame("a new app", before, NavBrowser.instance.gui);
		assertTrue("kept across the restart", nmsMenuShown());
		exit(app);
	}

	@Test
	public void startReadsTheSettingsOfTheDataFolder() throws Exception {
		// The keys escape their space with a backslash, in java.util.Properties format.
		AppDriver app = start("use\\ NMS=true\nmap\\ rotation=2\n");
		assertTrue(nmsMenuShown());
		assertEquals(2, OrientationTracker.state);
		exit(app);
	}

	@Test
	public void declinedEditAndFailedSaveChangeNothing() throws Exception {
		// A directory named profile.txt makes the profile save fail, so "Fehler" appears.
		new File(tmp.getRoot(), "profile.txt").mkdir();
		AppDriver app = start(null);
		PropertyViewerMe viewer = openViewer(app);
		choose(app, viewer, "map rotation", 2);
		app.play("tap 360 730; wait 500");
		assertSame("Nein goes back to the viewer", viewer, current());
		assertEquals(0, OrientationTracker.state);
		assertNull(read(new File(app.data, "settings.txt")).get("map rotation"));

		app.play("tap 360 730; wait 1000");
		assertEquals("Fehler", current().getTitle());
		app.play("tap 240 730; tap 120 730");
		exit(app);
	}
}
