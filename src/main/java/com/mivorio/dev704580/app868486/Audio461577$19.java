/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

// anonymous class implementing java.lang.Runnable
final class Audio461577$19 implements Runnable {
	final Audio461577 audio;

	Audio461577$19(Audio461577 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
