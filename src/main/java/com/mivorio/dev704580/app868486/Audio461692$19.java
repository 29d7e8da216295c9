/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461692$19 implements Runnable {
	final Audio461692 outer;

	Audio461692$19(final Audio461692 audio) {
		super();
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
