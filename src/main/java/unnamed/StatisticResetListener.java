package unnamed;

class StatisticResetListener implements CommandListener {
	final StatisticMenuHandler owner;

	StatisticResetListener(StatisticMenuHandler owner) {
		this.owner = owner;
	}

	/**
	 * Processes Dialog result.
	 * command - The result Command
	 * button - A DialogButton object
	 */
	@Override
	public void onCommand(Command command, DialogButton button) {
		// Only yes stops the manager, which clears the stopped run's values; either answer then
		// starts the run. The listener is re-added to the display for every answer.
		if(command == Dialogs.yesCommand)
			TrackManager.getInstance().stop();
		owner.owner.overlay.getTracker().startStatistics();
		
		GuiMaster.getDisplay().addListener(this);
	}
}
