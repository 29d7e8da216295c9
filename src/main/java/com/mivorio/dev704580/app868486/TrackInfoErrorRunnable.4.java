package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio461319 audio;

	TrackInfoErrorRunnable(Audio461319 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown in place of dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
