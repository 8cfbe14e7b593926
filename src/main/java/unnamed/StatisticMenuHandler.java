/*
 * A map overlay whose statistic actions do one of two things. Index 1 shows a view of the
 * statistic values. Index 2 stops a running tracker; otherwise it prepares the registry and, if
 * the tracker can be reset, asks in a yes/no dialog whether to reset the values. Refreshes pass
 * through only while the owner's map state is locked.
 */
package unnamed;

import fendelor.statistic.gui.StatisticProperty;

class StatisticMenuHandler extends MapOverlay {
	final TrackMapActivity owner;

	StatisticMenuHandler(TrackMapActivity owner, BaseLayer baseLayer) {
		super(baseLayer);
		this.owner = owner;
	}

	@Override
	public void refreshIfReady() {
		if (owner.mapState.isLocked())
			super.refreshIfReady();
	}

	@Override
	public int onStatisticAction(int index) {
		InteractionLock.lock();
		
		switch (index) {
		case 1:

			// The property view is created once and kept on the owner, so later calls only show it
			// again.
			if (null == owner.statisticProperty)
				owner.statisticProperty = new StatisticProperty(
						"Statistik-Werte", this,owner);

			owner.statisticProperty.show();

			break;

		case 2:
			try {

				if (owner.overlay.getTracker().isRunning()) {
					owner.overlay.getTracker().stop();
				} else {

					if(! AppRegistry.getInstance().isReady())
						AppRegistry.getInstance().prepare();
					
					if (owner.overlay.getTracker().canReset())
						Dialogs.show("Statistikwerte zurücksetzen", "Wollen sie wirklich die aktuellen Statistikwerte zurücksetzen?", new StatisticResetListener(this));
				}
			} catch (Exception e) {
				ErrorLog.log("StatisticProvider failed by start/stopping!", e);
			}

			break;

		default:
			break;
		}

		return 0;
	}
}
