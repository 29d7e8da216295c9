/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	
	final Audio461339 audio;
	
	TrackInfoFailureRunnable(final Audio461339 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
