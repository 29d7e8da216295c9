package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of track info.
 */
final class TrackInfoFailureRunnable implements Runnable {
	
	final Audio461574 outer;

	TrackInfoFailureRunnable(Audio461574 audio461574) {
		outer = audio461574;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
