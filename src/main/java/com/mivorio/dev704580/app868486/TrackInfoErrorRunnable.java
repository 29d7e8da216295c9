/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; Toast needs a thread
 * with a Looper, so post it to one.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	/** Field <code>audio</code>. */
	final Audio459401 audio;

	/**
	 * Creates a new TrackInfoErrorRunnable instance.
	 */
	TrackInfoErrorRunnable(final Audio459401 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
