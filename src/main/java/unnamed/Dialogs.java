/*
 * Builds a Form with the text and either Ok or Ja/Nein, and puts it over the current screen
 * through the display manager. The form is its own listener: it hides itself, then passes the
 * command on. Without a display the text is only logged. The show, info, warning and error
 * variants differ only in their names.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Message and question screens. A message has Ok; a question has Ja/Nein and sends the answer
 * (yesCommand or noCommand) to its listener after the screen under it is back.
 */
public class Dialogs {

	/**
	 * Shared instances, so listeners test an answer with ==; the types make the back key pick Nein
	 * for a question and Ok for a message.
	 */
	public static final Command yesCommand = new Command("Ja", 4, 1);
	public static final Command noCommand = new Command("Nein", 3, 1);
	public static final Command okCommand = new Command("Ok", 4, 1);

	static class Message extends Form implements CommandListener {
		final CommandListener answer;

		Message(String title, String text, CommandListener answer, boolean question) {
			super(title);
			this.answer = answer;
			append(new StringItem(null, text));
			if (question) {
				addCommand(yesCommand);
				addCommand(noCommand);
			} else {
				addCommand(okCommand);
			}
			setCommandListener(this);
		}

		@Override
		public void onCommand(Command c, DialogButton d) {
			hide();
			if (answer != null) {
				answer.onCommand(c, d);
			}
		}
	}

	private static void open(String title, String text, CommandListener l, boolean question) {
		DisplayManager dm = GuiMaster.getDisplay();
		// With no display nothing is shown, and a question's listener never receives an answer.
		if (dm == null) {
			ErrorLog.log(title + ": " + text);
			return;
		}
		dm.showDialog(new Message(title, text, l, question));
	}

	public static void show(String title, String text) {
		open(title, text, null, false);
	}

	public static void showInfo(String title, String text) {
		open(title, text, null, false);
	}

	public static void showWarning(String title, String text) {
		open(title, text, null, false);
	}

	public static void showError(String title, String text) {
		open(title, text, null, false);
	}

	/** A yes/no question. */
	public static void show(String title, String text, CommandListener l) {
		open(title, text, l, true);
	}

	public static void showQuestion(String title, String text, CommandListener l) {
		open(title, text, l, true);
	}
}
