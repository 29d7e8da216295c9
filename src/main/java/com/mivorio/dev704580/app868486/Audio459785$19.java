package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info couldn't be fetched.
 */
final class Audio459785$19 implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio459785$19(final Audio459785 outer) {
		this.outer = outer;
	}

	final Audio459785  outer;
}
