/*
 * Runs commands on a background task queue instead of on the caller's thread. onCommand stores the
 * command and its button, then submits this adapter, and run passes them to the delegate handler.
 * While one command is pending or running, the busy flag makes onCommand drop any further
 * commands.
 */
package fendelor.gui;

import unnamed.Command;
import unnamed.CommandHandler;
import unnamed.CommandListener;
import unnamed.DialogButton;
import unnamed.ErrorLog;
import unnamed.TaskQueue;

public class CommandListenerAsyncAdapter implements CommandListener, Runnable {
	
	private CommandHandler delegate=null;
	private volatile Command command;
	private volatile DialogButton displayable;
	private String errorText;
	private volatile boolean busy;
	
	public CommandListenerAsyncAdapter(CommandHandler delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void run() {
		if(delegate!=null) {
			try {
				delegate.handle(this,command,displayable);
				
			} catch(Exception e) {
				ErrorLog.error(errorText==null? "Fehler": errorText, e);
			}
			
			// Cleared after success or after a logged failure, so the next command is accepted
			// again.
			busy=false;
			
		}
	}
	
	@Override
	public void onCommand(Command command, DialogButton displayable) {
		if(!busy) {
			busy=true;
			errorText = null;
			this.command = command;
			this.displayable = displayable;
			TaskQueue.submit(this);
		}
	}
}
