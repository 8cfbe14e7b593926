package unnamed;

import java.util.Hashtable;

import onyx.microedition.lcdui.RichList;

/**
 * List that keeps a payload object for each appended entry.
 */

public class FileDialog extends RichList {

	private Hashtable payloads = new Hashtable();

	public FileDialog (String title, int selectMode) {
		super(title, selectMode);
	}

	public int appendEntry (String text,
						Image image,
						Object data,
						boolean folder,
						Localizer loader)
	{
		int i;
		if (loader != null) {
			i = append(new ListItem(
				   loader.getName(text), image, loader.getDetail(text),
				   -1,
				   true));
		} else {
			i = append(new ListItem(
								text, image, "",
								-1,
								true));
		}
		// The payload is keyed by the index append() returned. Hashtable rejects null values, so data
		// must be non-null.
		payloads.put(new Integer(i), data);
		return i;
	}

	public Object getPayload (int i) {
		// Indices that were never appended through appendEntry return null.
		return (payloads.get(new Integer(i)));
	}

	@Override
	public String toString () {
		return "FileDialog(" + super.toString() + ")";
	}
}
