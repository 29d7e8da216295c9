/*
 * Removes dialog 3 on audio and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio459400 audio;

	UnableToGetTrackInfoRunnable(Audio459400 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
