package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/** Tells the user that the track info could not be retrieved. */
final class Audio461568$19 implements Runnable {
	
	final Audio461568 outer;

	Audio461568$19(Audio461568 audio461568) {
		this.outer = audio461568;
	}

	/**
	 * Only removes dialog 3. Unlike the success paths, it does not set the track info fields or
	 * call showDialog(2).
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
