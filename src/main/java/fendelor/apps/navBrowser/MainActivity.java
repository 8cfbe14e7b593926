/*
 * Hosts the MIDlet in an Android activity. onCreate fetches the MIDlet, points its "app" property
 * at a data folder it creates, routes the MIDlet's exit to finish(), and installs a MidletView
 * bound to the MIDlet's Display. The activity lifecycle then drives the MIDlet: every resume posts
 * a start and every pause pauses it. Only a destroy while finishing destroys the MIDlet, so a
 * destroy that is not finishing (such as for a configuration change) skips it.
 */
package fendelor.apps.navBrowser;

import java.io.File;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppRegistry;
import unnamed.ErrorLog;

/**
 * The launcher: shows a MidletView and runs the app's MIDlet (AppRegistry.getApp()) with the
 * property "app" set to the data folder (external files folder, else the internal one) as a
 * file:/// URL. Resume starts the MIDlet, pause pauses it, finishing destroys it.
 */
public class MainActivity extends Activity {

	private MIDlet midlet;
	private MidletView view;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		midlet = AppRegistry.getApp();
		File data = getExternalFilesDir(null);
		if (data == null) {
			data = getFilesDir();
		}
		// mkdirs runs before the URL is handed out so the MIDlet can open files in the folder; its
		// false return when the folder already exists is ignored.
		data.mkdirs();
		midlet.setAppProperty("app", "file://" + data.getAbsolutePath() + "/");
		// Exit from the app side finishes the activity, which then reaches onDestroy with
		// isFinishing true.
		midlet.setExitHook(new Runnable() {
			public void run() {
				finish();
			}
		});
		view = new MidletView(this, Display.getDisplay(midlet));
		setContentView(view);
		view.requestFocus();
		// Location and SMS are requested together, only on Android 6 and later and only when
		// location is not yet granted; the result is not waited for.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS }, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// after the first layout, so the screens get the view's size
		view.post(new Runnable() {
			public void run() {
				try {
					midlet.start();
				} catch (Exception e) {
					ErrorLog.logError("startApp", e);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		midlet.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only a real finish ends the MIDlet; other destroys leave it for the next activity
		// instance.
		if (isFinishing()) {
			try {
				midlet.destroy();
			} catch (Exception e) {
				ErrorLog.logError("destroyApp", e);
			}
		}
		super.onDestroy();
	}
}
