/*
 * Keeps the option values in one shared instance. register records keys in order along with their
 * defaults and descriptions, and get returns a saved value before the default. set writes the
 * whole saved table back to settings.txt and then calls the option's listener. The file is read
 * lazily on the first access after the data folder changes, and all state is guarded by the
 * instance's lock.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The app's options. Each option is registered with its default and an OptionItem that
 * describes it; the value is a string ("true"/"false" for on/off, the entry index for a
 * choice). Values set by the user are kept in settings.txt in the app's data folder and read
 * back on the next start.
 */
public class OptionStore {
	/** Listener for options that are not handled by their own component: forwards to GuiMaster. */
	public static DisplayListener defaultListener = key -> {
		// Does nothing until GuiMaster has an instance.
		if (GuiMaster.instance != null) {
			GuiMaster.instance.onSettingChanged(key);
		}
	};

	private static OptionStore store;

	private final ArrayList<String> keys = new ArrayList<String>();
	private final Hashtable<String, OptionItem> items = new Hashtable<String, OptionItem>();
	private final Hashtable<String, String> defaults = new Hashtable<String, String>();
	private final Properties saved = new Properties();
	/** The settings file read last; another data folder (a new start) is read afresh. */
	private File loadedFrom;

	public static synchronized OptionStore getInstance() {
		if (store == null) {
			store = new OptionStore();
		}
		return store;
	}

	private static File file() {
		File dir = AppRegistry.getDataFolder();
		// Without a data folder there is no file, and load and save then do nothing.
		return dir == null ? null : new File(dir, "settings.txt");
	}

	private void load() {
		File f = file();
		// Reads only when the file differs from the last one read. loadedFrom is set before
		// reading, so an unreadable file is not retried and its values stay empty.
		if (f != null && !f.equals(loadedFrom)) {
			loadedFrom = f;
			// Cleared first, so values from a previous data folder never mix in.
			saved.clear();
			if (f.isFile()) {
				try (Reader in = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
					saved.load(in);
				} catch (Exception e) {
					ErrorLog.log("settings.txt unreadable", e);
				}
			}
		}
	}

	private void save() {
		File f = file();
		if (f != null) {
			try (Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
				saved.store(out, null);
			} catch (Exception e) {
				ErrorLog.log("settings.txt not written", e);
			}
		}
	}

	/** Adds an option; a value saved earlier takes the place of the default. */
	public synchronized void register(String key, String defaultValue, OptionItem item) {
		load();
		// Registering a key again replaces its description but keeps its first place in the order.
		// A null default keeps the earlier default.
		if (!items.containsKey(key)) {
			keys.add(key);
		}
		items.put(key, item);
		if (defaultValue != null) {
			defaults.put(key, defaultValue);
		}
	}

	/** The keys of the registered options, in order of registration. */
	public synchronized String[] keys() {
		return keys.toArray(new String[keys.size()]);
	}

	public synchronized OptionItem getItem(String key) {
		return items.get(key);
	}

	/** Sets and saves the value, then tells the option's listener. */
	public void set(String key, String value) {
		OptionItem item;
		synchronized (this) {
			load();
			saved.setProperty(key, value);
			save();
			item = items.get(key);
		}
		// The listener runs outside the lock.
		if (item != null && item.listener != null) {
			item.listener.onSettingChanged(key);
		}
	}

	/** The value, or null for an unknown option. */
	public synchronized String get(String key) {
		load();
		String v = saved.getProperty(key);
		// A saved value wins: default "false" with saved "true" gives "true".
		return v != null ? v : defaults.get(key);
	}

	public boolean getBoolean(String key) {
		return "true".equals(get(key));
	}

	/** The value as a number; throws NumberFormatException for an unknown option. */
	public int getInt(String key) {
		// Surrounding spaces are trimmed before parsing; other non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(get(key).trim());
	}

	/** The values that differ from their defaults, or all values. */
	synchronized Properties snapshot(boolean all) {
		load();
		Properties p = new Properties();
		for (String k : keys) {
			String v = get(k);
			// Only registered keys are listed. With all false, a value equal to its default is
			// left out, but a value with no default is kept.
			if (v != null && (all || !v.equals(defaults.get(k)))) {
				p.setProperty(k, v);
			}
		}
		return p;
	}
}
