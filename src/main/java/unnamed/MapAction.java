/*
 * Carries a map command's label and description for the command framework; its id doubles as the
 * priority, so commands are ordered by their ids.
 */
package unnamed;

/**
 * A map command of the GUI layer (zoom, track, crosshair, rotation). Its id is its priority.
 */
public class MapAction implements CommandAction {

	final TrackMapActivity owner;
	final int id;
	final String label;
	final String description;

	public MapAction(TrackMapActivity owner, int id, String label, String description) {
		this.owner = owner;
		this.id = id;
		this.label = label;
		this.description = description;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getPriority() {
		return id;
	}
}
