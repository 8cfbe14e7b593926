/*
 * Prepares an SMS text from a position, or a call for help when there is none. On Ok it sends the
 * text through Android's SmsManager to one chosen recipient or to every number from
 * NmsManagementDialog.numbers. The callback runs whenever the dialog closes, except when Ok finds
 * no recipients: that shows a warning and keeps the dialog open.
 */
package fendelor.nms;

import android.telephony.SmsManager;

import fendelor.gui.MyGetValueDialog;
import unnamed.Callback;
import unnamed.Command;
import unnamed.DialogButton;
import unnamed.Dialogs;
import unnamed.MapTile;
import unnamed.Position;

/**
 * Composes an NMS message (an SMS) with the given position and sends it to the chosen recipient,
 * or to every recipient of the NMS list when none was chosen. The callback runs when the dialog
 * closes.
 */
public class NmsSendDialog extends MyGetValueDialog {
	private final Callback callback;
	private MapTile recipient;

	private NmsSendDialog(Callback callback, String text) {
		super("NMS", text, "Nachricht", 160, 0);
		this.callback = callback;
	}

	/**
	 * Without a position the text is the emergency call ("Hilferuf").
	 */
	public static NmsSendDialog create(Callback callback, Position position) {
		return new NmsSendDialog(callback, position == null ? "Hilferuf! Bitte melden."
				: "Meine Position: " + position.toCoordinates());
	}

	public void setRecipient(MapTile recipient) {
		this.recipient = recipient;
	}

	@Override
	public void onCommand(Command command, DialogButton button) {
		if (command == okCommand) {
			// Calling setRecipient before Ok limits sending to that one number; without it the
			// whole list is used.
			String[] numbers = recipient != null ? new String[] { recipient.getNumber() }
					: NmsManagementDialog.numbers();
			if (numbers.length == 0) {
				Dialogs.showWarning("NMS", "Keine Empfänger vorhanden!");
				return;
			}
			for (int i = 0; i < numbers.length; i++) {
				// Each number gets the same current text; the sent and delivery intents are null,
				// so no result is reported.
				SmsManager.getDefault().sendTextMessage(numbers[i], null, getValue(), null, null);
			}
		}
		callback.call();
	}
}
