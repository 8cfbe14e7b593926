/*
 * Wraps this form in a WidgetDisplay created at construction, and hide delegates to that display.
 * Four static commands are built with their labels and codes.
 */
package fendelor.gui;

import javax.microedition.lcdui.Form;

import unnamed.WidgetDisplay;

public class MessageBoxMe extends Form
{
	private static final myCommandMe cancelCommand = new myCommandMe("Abbrechen",3,1,-1);
	private static final myCommandMe okCommand = new myCommandMe("Ok",4,1,1);
	private static final myCommandMe yesCommand = new myCommandMe("Ja",1,1,2);
	private static final myCommandMe noCommand = new myCommandMe("Nein",1,1,3);
	private WidgetDisplay display;
	
	@Override
	public void hide() {
		display.hide();
	}
	
	protected MessageBoxMe() {
		super(null);
		// hide depends on this display, which receives this form.
		display = new WidgetDisplay(this, false);
	}
	
}
