/*
 * Rings for an incoming call with the default ringtone and, when ringer settings allow, a
 * repeating vibration. The static isRinging flag is read by MediaDataReceiver, which discards
 * incoming frames undecoded while it is true.
 */
package com.elvalio.itelmobiledialer.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

public final class RingingController {

	/**
	 * Wait 0 ms, vibrate 200, pause 500, vibrate 500, pause 200; repeat index 0 loops it until
	 * cancel.
	 */
	private static final long[] vibratePattern = {0, 200, 500, 500, 200};

	private AudioManager audioManager;
	private Vibrator vibrator;
	public static boolean isRinging = false;
	private Ringtone ringtone;
	private Activity activity;

	public RingingController(Activity act) {
		this.activity = act;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public final void startRinging() {
		isRinging = true;

		// Stops any ringtone and vibration still running so a repeated call does not stack them.
		if(ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}

		vibrator.cancel();

		// getRingtone may return null, in which case only vibration can occur.
		ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		if(ringtone != null) ringtone.play();

		if(audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
			vibrator.vibrate(vibratePattern, 0);
		}
	}

	public final void stopRinging() {
		isRinging = false;

		if(ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}

		vibrator.cancel();
	}
}
