/*
 * Runnable bound to one activity that, when run, tells the user that track info could not be
 * fetched, using the unable_to_get_track_info string.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461341$19 implements Runnable {

	final com.mivorio.dev704580.app868486.Audio461341 activity;
	
	Audio461341$19(com.mivorio.dev704580.app868486.Audio461341 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Closes dialog 3 and shows a long toast.
		Toast.makeText(activity, com.mivorio.dev704580.app868486.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
