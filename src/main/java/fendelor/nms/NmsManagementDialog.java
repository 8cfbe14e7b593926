/*
 * Edits the NMS recipient list as free text. create reads nms.txt from the data folder, drops
 * blank lines and joins the rest with newlines into the dialog. Ok writes the trimmed text back
 * with one closing newline and asks the GUI to rebuild its NMS menu, and every command returns to
 * the map canvas. numbers collects the phone numbers of the recipients from MapTile.load that have
 * one.
 */
package fendelor.nms;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import fendelor.apps.navBrowser.NavBrowser;
import fendelor.gui.MyGetValueDialog;
import unnamed.Command;
import unnamed.DialogButton;
import unnamed.ErrorLog;
import unnamed.GuiMaster;
import unnamed.MapTile;
import unnamed.Position;

/**
 * "NMS Verwaltung": edits the NMS recipients, the file nms.txt in the data folder with one
 * "name;number" (or "name;number;hidden") a line. OK saves the list and rebuilds the NMS menu.
 */
public class NmsManagementDialog extends MyGetValueDialog {
	private Position position;

	private NmsManagementDialog(String list) {
		super("NMS Verwaltung", list, "Empfänger (Name;Nummer je Zeile)", 2048, 0);
	}

	/**
	 * A dialog holding the current list.
	 */
	public static NmsManagementDialog create() {
		// A missing or unreadable file gives an empty list, so the dialog opens empty.
		return new NmsManagementDialog(String.join("\n", lines()));
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	@Override
	public void onCommand(Command command, DialogButton button) {
		if (command == okCommand) {
			// FileWriter replaces the whole file; a write error is logged and the menu is still
			// rebuilt.
			try (FileWriter w = new FileWriter(file())) {
				w.write(getValue().trim() + "\n");
			} catch (IOException e) {
				ErrorLog.log("NMS Verwaltung", e);
			}
			// This needs a running NavBrowser whose gui is built.
			NavBrowser.instance.gui.initNmsMenu();
		}
		// Every command, Ok or not, ends on the map canvas.
		GuiMaster.showCanvas();
	}

	/** The numbers of all recipients that have one. */
	static String[] numbers() {
		Vector numbers = new Vector();
		try {
			// A load failure is logged and yields no numbers instead of an error.
			MapTile[] recipients = MapTile.load(0x100);
			for (int i = 0; recipients != null && i < recipients.length; i++) {
				if (recipients[i].hasNumber())
					numbers.addElement(recipients[i].getNumber());
			}
		} catch (Exception e) {
			ErrorLog.log("NMS not found!", e);
		}
		// The numbers are copied in load order; an empty array means no recipient has a number.
		String[] result = new String[numbers.size()];
		numbers.copyInto(result);
		return result;
	}

	private static File file() {
		return new File(NavBrowser.dataFolder(), "nms.txt");
	}

	private static List<String> lines() {
		try {
			List<String> lines = Files.readAllLines(file().toPath());
			// Lines of only whitespace are removed.
			lines.removeIf(String::isBlank);
			return lines;
		} catch (IOException e) {
			return new Vector<String>();
		}
	}
}
