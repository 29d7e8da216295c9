/*
 * The instance given to the constructor is both the target of removeDialog and the Context for the
 * long toast, whose text comes from a string resource.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast.
 */
final class Audio461347$19 implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio461347$19(Audio461347 audio461347) {
		audio = audio461347;
	}

	private final Audio461347 audio;

}
