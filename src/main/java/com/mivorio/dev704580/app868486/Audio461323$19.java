/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461323$19 implements Runnable {
	@SuppressWarnings("hiding")
	final Audio461323	activity;

	Audio461323$19(Audio461323 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
