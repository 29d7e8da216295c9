/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as its context.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio461335 activity;

	UnableToGetTrackInfoRunnable(Audio461335 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
