package unnamed;

class BackgroundCommandTask extends BackgroundTask {
	final TrackMapActivity owner;
	final int mode;

	BackgroundCommandTask(TrackMapActivity owner, String processName,int mode) {
		super(processName);
		
		this.owner = owner;
		this.mode = mode;
	}

	@Override
	public void runTask() throws InterruptedException {
		// A negative mode waits for the map load; any other mode refreshes the map.
		if (mode < 0)
			owner.waitForMapLoad();
		else
			owner.finishMapLoad();
	}

}
