/*
 * Wraps Android's GPS provider as a singleton: connect registers for location and GNSS status
 * updates on the main looper and starts a 10 s watchdog, and disconnect undoes all of it. Every
 * event goes through dispatch, which stores the new type and fix before calling each
 * InputListener, so getEventType inside a listener tells the current event. requestUpdate re-sends
 * the stored state later on the main thread.
 */
package unnamed;

import java.util.Vector;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The GPS receiver: Android's GPS provider. Each event goes to the registered InputListeners with
 * this source, whose type says what happened: 1 a fix, 2 fix lost (provider off or no fix for 10
 * s), 3 GPS stopped.
 */
public class EventSource implements LocationListener {
	public static final EventSource instance = new EventSource();

	private static final long FIX_TIMEOUT = 10000L;

	private final Vector listeners = new Vector();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager manager;
	/**
	 * Starts at 3, GPS stopped; only dispatch changes it.
	 */
	private int type = 3;
	private GpsFix lastFix;
	private boolean connected;
	private long lastFixTime;
	/** Satellites used in the last GNSS status, -1 before any. */
	private int usedSatellites = -1;

	private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			int used = 0;
			for (int i = 0; i < status.getSatelliteCount(); i++) {
				if (status.usedInFix(i))
					used++;
			}
			usedSatellites = used;
		}
	};

	/** Reports fix lost once no fix came for FIX_TIMEOUT. */
	private final Runnable fixWatch = new Runnable() {
		public void run() {
			// The check runs every FIX_TIMEOUT from connect, so a loss is seen 10 to 20 s after
			// the last fix. A fix at 1 s is judged at 10 s (9 s old, kept) and reported at 20 s.
			// Dispatching 2 sets type to 2, so the loss is reported once.
			if (connected && type == 1 && System.currentTimeMillis() - lastFixTime >= FIX_TIMEOUT) {
				dispatch(2, null);
			}
			if (connected)
				handler.postDelayed(this, FIX_TIMEOUT);
		}
	};

	public int getEventType() {
		return type;
	}

	public void addListener(InputListener listener) {
		// A listener added twice is called once.
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	/** The app ends: a later start registers its own listeners. */
	public void removeListeners() {
		listeners.removeAllElements();
	}

	/**
	 * True when the device has a GPS provider that is switched on.
	 */
	public boolean isAvailable() {
		LocationManager m = manager();
		return m != null && m.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** The link is on. */
	public boolean isConnected() {
		return connected;
	}

	/** The link is on but no fix has come yet. */
	public boolean isConnecting() {
		return connected && type != 1;
	}

	public void connect() {
		LocationManager m = manager();
		if (connected || m == null)
			return;
		// Kept so disconnect reaches the same service even after the host changes.
		manager = m;
		connected = true;
		// Asks for updates every 1000 ms with no minimum distance, delivered on the main looper.
		m.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0F, this, Looper.getMainLooper());
		m.registerGnssStatusCallback(gnssCallback, handler);
		handler.postDelayed(fixWatch, FIX_TIMEOUT);
	}

	public void disconnect() {
		if (!connected)
			return;
		connected = false;
		manager.removeUpdates(this);
		manager.unregisterGnssStatusCallback(gnssCallback);
		handler.removeCallbacks(fixWatch);
		usedSatellites = -1;
		dispatch(3, null);
	}

	/**
	 * Hands the current state to the listeners again, on the UI thread.
	 */
	public static void requestUpdate() {
		instance.handler.post(new Runnable() {
			public void run() {
				// The stored fix is re-sent only while the type is 1, and it is the same object as
				// before.
				instance.dispatch(instance.type, instance.type == 1 ? instance.lastFix : null);
			}
		});
	}

	@Override
	public void onLocationChanged(Location location) {
		Bundle extras = location.getExtras();
		// A satellites extra wins; otherwise the GNSS count is used, with -1 (no status yet)
		// becoming 0.
		int satellites = extras != null && extras.containsKey("satellites")
				? extras.getInt("satellites") : Math.max(usedSatellites, 0);
		GpsFix fix = new GpsFix(new Position((float) location.getLatitude(),
				(float) location.getLongitude(), (float) location.getAltitude()),
				location.hasBearing() ? location.getBearing() : Float.NaN,
				location.hasSpeed() ? location.getSpeed() : -1F, satellites);
		lastFixTime = System.currentTimeMillis();
		OrientationTracker.onReading(fix);
		dispatch(1, fix);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (connected)
			dispatch(2, null);
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void dispatch(int type, GpsFix fix) {
		this.type = type;
		if (fix != null)
			lastFix = fix;
		Object[] copy;
		// Listeners are called on a copy, so they may add or remove listeners during dispatch.
		synchronized (listeners) {
			copy = listeners.toArray();
		}
		for (int i = 0; i < copy.length; i++) {
			((InputListener) copy[i]).onInputEvent(this, fix);
		}
	}

	/** The current host's location service (a new start has a new host); the connected one without a host. */
	private LocationManager manager() {
		// The host comes from the lcdui Display; without one the service stored by connect is
		// used, which is null before the first connect.
		android.view.View host = javax.microedition.lcdui.Display.getInstance().getHost();
		if (host != null)
			return (LocationManager) host.getContext().getSystemService(Context.LOCATION_SERVICE);
		return manager;
	}
}
