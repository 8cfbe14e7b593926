/*
 * Single-field text input form. The constructor adds the back and ok commands and a TextField with
 * the prompt and default, then registers the form as its own command listener, leaving onCommand
 * to subclasses. show hands the form to the display, and getValue reads the current text. onSubmit
 * is an empty hook.
 */
package fendelor.gui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import unnamed.Command;
import unnamed.CommandListener;
import unnamed.GuiMaster;

public abstract class MyGetValueDialog extends Form implements  CommandListener {
	public static final Command backCommand = GuiMaster.backCommand;
	public static final Command okCommand = new Command("Ok", 4, 0);
	
	private TextField input = null;
	
	public String getValue() {
		return input.getString();
	}
	
	public MyGetValueDialog(String title, String defValue, String prompt) {
		// Uses a 128-character limit and constraint value 1.
		this(title, defValue, prompt, 128, 1);
	}
	
	public MyGetValueDialog(String title, String defValue, String prompt, int maxSize, int constraints) {
		super(title);

		addCommand(backCommand);
		addCommand(okCommand);
		input = new TextField(prompt, defValue, maxSize, constraints);
		this.append(input);

		setCommandListener(this);
	}
	
	public void show() {
		GuiMaster.getDisplay().showDialog(this);
	}
	
	public void onSubmit() {

	}
}
