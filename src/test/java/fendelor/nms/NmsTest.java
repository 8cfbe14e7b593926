/*
 * Tests the NMS menu. start launches the app, writes nms.txt with lines of name;number and an
 * optional ";hidden", and switches the "use NMS" option on. choose opens the menu slot and taps
 * the entry found by its text. edit replaces the recipient list through the Android input dialog,
 * and sent reads the last SMS recorded by Robolectric's SmsManager shadow. The "sample" data
 * folder gives a position to send; an empty temporary folder gives none, so the warning form
 * shows.
 */
package fendelor.nms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.EditText;
import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;
import fendelor.apps.navBrowser.NavBrowser;
import unnamed.MenuNode;
import unnamed.OptionStore;

/** The NMS menu (slot 5) with the recipients of nms.txt, sending by SMS. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class NmsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	AppDriver app;

	@After
	public void stop() {
		app.stop();
	}

	/** The user switches NMS on in the settings. */
	void start(String data, String recipients) throws Exception {
		app = new AppDriver().start(data);
		// The recipients and the option are set after the app has started. The menu still lists
		// them, as the assertions after start show.
		Files.write(new File(app.data, "nms.txt").toPath(), recipients.getBytes());
		OptionStore.getInstance().set("use NMS", "true");
	}

	MenuNode nms() {
		return NavBrowser.instance.gui.getMenuController().getItem(5).getNode();
	}

	/** The Menü button, the NMS slot (after Karte and Ebene where a map is open), then the entry. */
	void choose(String text) throws Exception {
		// The NMS slot's x position depends on whether a map is open.
		app.play("tap 23 686; tap " + (NavBrowser.instance.map.getCurrentMap() != null ? 126 : 54) + " 692");
		MenuNode n = nms();
		// The same row arithmetic as in the menu tests: the index of the text, the node's top
		// edge, then the middle of that row.
		int i = 0, top = 0, row = n.getHeight() / n.getItemCount();
		while (!text.equals(n.getItem(i).text))
			i++;
		while (!n.contains(140, top))
			top++;
		app.play("tap 140 " + (top + row * i + row / 2) + "; wait 300");
	}

	/** NMS Verwaltung: the list typed into its text field, then Ok. */
	void edit(String list) throws Exception {
		choose("NMS Verwaltung");
		app.play("tap 240 70; wait 200");
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(input).getView()).setText(list);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.play("wait 200; tap 360 727");
	}

	TextSmsParams sent() {
		return Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void sendsToOneToAllAndTheEmergencyCall() throws Exception {
		start("sample", "Anna;+491701\nBob;+491702;hidden\n");
		assertEquals("Anna", nms().getItem(0).text);
		assertEquals(3, nms().getItemCount());
		choose("Anna");
		assertTrue(Display.getInstance().getCurrent() instanceof NmsSendDialog);
		app.play("tap 360 727");
		// The message goes to the chosen recipient and starts with the current position.
		assertEquals("+491701", sent().getDestinationAddress());
		assertTrue(sent().getText().startsWith("Meine Position: N 48."));
		choose("Position versenden");
		app.play("tap 360 727");
		// The last SMS of "Position versenden" goes to Bob, who is marked hidden. Sending to all
		// therefore includes hidden recipients.
		assertEquals("to all, hidden ones too", "+491702", sent().getDestinationAddress());
		edit("Anna;+491701\nCleo;+491703");
		// The edited list is written back with a trailing newline added.
		assertEquals("Anna;+491701\nCleo;+491703\n", new String(Files.readAllBytes(new File(app.data, "nms.txt").toPath())));
		assertEquals("the added one is in the menu", "Cleo", nms().getItem(1).text);
		edit("Bob;+491703;hidden");
		choose("Hilferuf erstellen");
		app.play("tap 360 727");
		// After the list holds only the hidden Bob, the emergency call goes to him, with its fixed
		// text.
		assertEquals("+491703", sent().getDestinationAddress());
		assertEquals("Hilferuf! Bitte melden.", sent().getText());
	}

	@Test
	public void withoutPositionTheWarningShows() throws Exception {
		// A fresh empty folder has no position, so choosing a recipient shows the NMS warning form
		// instead of the send dialog.
		start(tmp.newFolder().getPath(), "Anna;+491701\n");
		choose("Anna");
		Form f = (Form) Display.getInstance().getCurrent();
		assertEquals("NMS", f.getTitle());
		assertEquals("Keine gültige Position zum Versenden vorhanden!", ((StringItem) f.get(0)).getText());
	}
}
