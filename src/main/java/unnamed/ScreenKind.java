/*
 * Signal kind holding an Android ToneGenerator tone and its duration; standard is a 200 ms beep.
 */
package unnamed;

import android.media.AudioManager;
import android.media.ToneGenerator;

import javax.microedition.lcdui.Display;

/**
 * A kind of screen signal: plays its tone.
 */
public class ScreenKind {

	public static final ScreenKind standard = new ScreenKind(ToneGenerator.TONE_PROP_BEEP, 200);

	private final int tone;
	private final int ms;

	ScreenKind(int tone, int ms) {
		this.tone = tone;
		this.ms = ms;
	}

	public boolean play(Display display) {
		try {
			// Each play creates a new generator on the notification stream at volume 80 of 100. A
			// RuntimeException while creating or starting it is logged and reported as false.
			ToneGenerator t = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
			return t.startTone(tone, ms);
		} catch (RuntimeException e) {
			ErrorLog.log("tone: " + e);
			return false;
		}
	}
}
