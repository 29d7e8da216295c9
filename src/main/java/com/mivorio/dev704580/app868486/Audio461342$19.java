/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461342$19 implements Runnable {
	final Audio461342 activity;

	Audio461342$19(final Audio461342 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
