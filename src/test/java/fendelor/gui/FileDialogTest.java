/*
 * Drives the file browser through AppDriver on a temporary data folder and reads its state back
 * from the current Displayable. Helper methods turn row and command button indices into tap
 * coordinates, and type fills the Android input dialog. The tests check both the listed rows and
 * the files on disk after browsing, deleting, creating, renaming, copying, cutting, pasting and
 * failed operations.
 */
package fendelor.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import javax.microedition.lcdui.Display;

import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;
import fendelor.apps.navBrowser.NavBrowser;
import unnamed.AppRegistry;
import unnamed.DialogButton;
import unnamed.GuiMaster;
import unnamed.IconList;
import unnamed.MenuNode;

/**
 * The file browser as the user drives it, by taps on its rows and command buttons and by the
 * arrow keys, on real files in the app's data folder.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class FileDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	AppDriver app;
	/**
	 * Set only by the browsers opened through browse, when a file is chosen.
	 */
	String chosen;

	/** Starts the app on a data folder holding a.trk, notes.txt and sub/c.trk. */
	void start() throws Exception {
		File d = tmp.newFolder("data");
		// The same two lines are later checked as the pasted content.
		Files.write(new File(d, "a.trk").toPath(), "47.1 11.2 500\n47.2 11.3 510\n".getBytes());
		Files.write(new File(d, "notes.txt").toPath(), "x".getBytes());
		new File(d, "sub").mkdir();
		Files.write(new File(d, "sub/c.trk").toPath(), "47.1 11.2 500\n".getBytes());
		app = new AppDriver().start(d.getPath());
	}

	/** Menü, the main menu, its first entry: the browser with every operation on the data folder. */
	void trackVerwaltung() throws Exception {
		app.play("tap 23 686; tap 18 692");
		MenuNode node = NavBrowser.instance.gui.getMenuController().getActiveIcon().getNode();
		int top = 0;
		// Scans y from 0 until the menu node contains x 10, giving its top edge.
		while (!node.contains(10, top))
			top++;
		assertEquals("Track Verwaltung", node.getItem(0).text);
		// Taps the middle of the first item: top plus half an item height, e.g. height 200 over 5
		// items gives top + 20.
		app.play("tap 40 " + (top + node.getHeight() / node.getItemCount() / 2) + "; wait 500");
	}

	/** Opens a browser with all operations on the folder, as the app's code opens one. */
	void browse(String folder) throws Exception {
		browse(folder, 0x1f);
	}

	void browse(String folder, int flags) throws Exception {
		new FileDialog("Dateien", "file://" + folder, flags, null, null) {
			public void onBack() {
				show();
			}

			public void onFileChosen(String file) {
				chosen = file;
			}
		}.show();
		app.play("wait 500");
	}

	DialogButton current() {
		return Display.getInstance().getCurrent();
	}

	/** The rows of the shown list. */
	String rows() {
		IconList l = (IconList) current();
		String s = "";
		for (int i = 0; i < l.size(); i++)
			s += l.get(i).text + " ";
		return s.trim();
	}

	/** Taps row i of the list: it gets highlighted, or opens when it was. */
	void row(int i) throws Exception {
		// Rows are taken as 48 px apart from y 54, so row 2 is tapped at y 150.
		app.play("tap 240 " + (54 + 48 * i) + "; wait 300");
	}

	/** Taps command button i of n in the bar, three to a row. */
	void command(int i, int n) throws Exception {
		// Buttons fill rows of three, and the last row shares the full width. With n 7 there are 3
		// rows and i 6 sits alone in the third, tapped at x 240. With n 6, i 4 is at x 160 + 80 =
		// 240 in the second row, rh / 2 above 744.
		int rows = (n + 2) / 3, rh = current().commandBarHeight() / rows, r = i / 3, in = Math.min(3, n - r * 3);
		app.play("tap " + ((i % 3) * 480 / in + 240 / in) + " " + (744 - rh * (rows - r) + rh / 2) + "; wait 300");
	}

	/** Taps the text field of the shown input dialog, types the text into the Android input and confirms. */
	void type(String text) throws Exception {
		app.play("tap 240 70; wait 200");
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(input).getView()).setText(text);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.play("wait 200");
		// Button 1 of 2 confirms the browser's own dialog once the text is set.
		command(1, 2);
	}

	/** Opens row i: a tap highlights it, a tap on the highlighted row opens it. */
	void open(int i) throws Exception {
		if (((IconList) current()).getSelectedIndex() != i)
			row(i);
		row(i);
	}

	void down(int n) throws Exception {
		for (int i = 0; i < n; i++)
			app.play("key DPAD_DOWN");
	}

	@Test
	public void trackMenuBrowsesFoldersAndRoots() throws Exception {
		start();
		// Opened by the app itself, not by browse, so choosing a track shows it on the map rather
		// than setting chosen.
		AppRegistry.getInstance().trackManager().openTrack();
		app.play("wait 500; shot j10-open.png");
		assertEquals("only folders and .trk files", ".. sub/ a.trk", rows());
		row(1);
		assertEquals("a first tap highlights", 1, ((IconList) current()).getSelectedIndex());
		row(1);
		assertEquals(".. c.trk", rows());
		row(0);
		assertEquals(".. sub/ a.trk", rows());
		command(0, 1);
		assertSame("Zurück returns to the map", GuiMaster.getCanvas(), current());

		AppRegistry.getInstance().trackManager().openTrack();
		app.play("wait 500");
		open(2);
		assertSame("a chosen track shows on the map", GuiMaster.getCanvas(), current());

		browse("/");
		// The data folder as a root row: its absolute path without the leading slash, ending in a
		// slash.
		String root = app.data.getAbsolutePath().substring(1) + "/";
		String[] roots = rows().split(" ");
		int i = java.util.Arrays.asList(roots).indexOf(root);
		assertTrue("the data folder is a root: " + rows(), i >= 0);
		open(i);
		assertEquals(".. sub/ a.trk notes.txt", rows());
		open(2);
		assertEquals("file://" + app.data.getAbsolutePath() + "/a.trk", chosen);
	}

	@Test
	public void managesFilesAfterTheQuestions() throws Exception {
		start();
		File d = app.data;
		trackVerwaltung();
		assertEquals(".. sub/ a.trk notes.txt", rows());
		// Row 3 is notes.txt. Command 1 of 6 asks before deleting; of the question's two buttons,
		// 1 keeps the file and 0 deletes it.
		row(3);
		command(1, 6);
		app.play("shot j10-delete.png");
		assertEquals("Frage", current().getTitle());
		command(1, 2);
		assertTrue("Nein keeps the file", new File(d, "notes.txt").exists());
		row(3);
		command(1, 6);
		command(0, 2);
		assertFalse("Ja deletes it", new File(d, "notes.txt").exists());
		assertEquals(".. sub/ a.trk", rows());

		// Command 3 creates a folder from the typed name; command 2 renames the highlighted row,
		// a.trk, which is row 3 once neu/ is listed.
		command(3, 6);
		type("neu");
		assertTrue(new File(d, "neu").isDirectory());
		row(3);
		command(2, 6);
		type("b.trk");
		assertEquals(".. neu/ sub/ b.trk", rows());

		row(3);
		// The six-button bar height, compared again after the cut.
		int bar = current().commandBarHeight();
		// Command 4 copies b.trk; inside sub/ the bar has seven buttons, and button 6 pastes.
		command(4, 6);
		open(2);
		command(6, 7);
		assertEquals("a new file is pasted without a question", ".. b.trk c.trk", rows());
		// A clashing file makes the paste ask, and Ja overwrites it with the copied text.
		Files.write(new File(d, "sub/b.trk").toPath(), "old".getBytes());
		command(6, 7);
		app.play("shot j10-overwrite.png");
		assertEquals("Frage", current().getTitle());
		command(0, 2);
		assertEquals("47.1 11.2 500\n47.2 11.3 510\n", new String(Files.readAllBytes(new File(d, "sub/b.trk").toPath())));

		// Goes back up through the '..' row, cuts b.trk with command 5 and pastes it into the
		// empty neu/, which is row 1.
		open(0);
		row(3);
		command(5, 7);
		open(1);
		command(6, 7);
		assertEquals(".. b.trk", rows());
		assertFalse("cut removes the source", new File(d, "b.trk").exists());
		assertEquals("Einfügen is gone after a cut", bar, current().commandBarHeight());
		app.play("key BACK; wait 300");
		assertSame("back leaves the browser", GuiMaster.getCanvas(), current());

		new File(d, "leer").mkdir();
		// An empty folder opened directly shows no rows at all.
		browse(d.getAbsolutePath() + "/leer", 0x1e);
		assertEquals("no folders, no .. row", "", rows());
		command(3, 6);
		type("x");
		assertTrue("Erzeuge needs no row", new File(d, "leer/x").isDirectory());
	}

	@Test
	public void failuresShowTheirError() throws Exception {
		start();
		File d = app.data;
		Files.write(new File(d, "b.trk").toPath(), "b".getBytes());
		browse(d.getAbsolutePath());
		// The highlight moves to row 1, sub/, which still holds c.trk, so deleting it fails.
		down(1);
		command(1, 6);
		command(0, 2);
		assertEquals("a full folder is kept, the error stays in view", "Fehler", current().getTitle());
		assertTrue(new File(d, "sub/c.trk").exists());
		// The error has one button, which closes the message.
		command(0, 1);

		// One more step down reaches a.trk, which is then renamed onto the existing b.trk.
		down(1);
		command(2, 6);
		type("b.trk");
		assertEquals("renaming onto an existing file fails", "Fehler", current().getTitle());
		assertEquals("b", new String(Files.readAllBytes(new File(d, "b.trk").toPath())));
		assertTrue(new File(d, "a.trk").exists());

		// A folder that does not exist opens straight into an error.
		browse(d.getAbsolutePath() + "/gone");
		app.play("shot j10-error.png");
		assertEquals("Fehler", current().getTitle());
		app.play("key BACK; wait 300");
		assertFalse("back answers a message like Ok", app.activity.isFinishing());
		// After back, the browser is left current with no rows.
		assertEquals("", rows());
	}
}
