/*
 * Adds a final int id to a Command, set at construction, so a handler can tell which result was
 * chosen.
 */
package fendelor.gui;

import unnamed.Command;

/**
 * A command of a message box carrying the result id it stands for.
 */
public class myCommandMe extends Command {

	public final int id;

	public myCommandMe(String label, int type, int priority, int id) {
		super(label, type, priority);
		this.id = id;
	}
}
