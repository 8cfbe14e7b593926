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
		// A negative mode zooms out; any other mode zooms in.
		if (mode < 0)
			owner.zoomOut();
		else
			owner.zoomIn();
	}

}
