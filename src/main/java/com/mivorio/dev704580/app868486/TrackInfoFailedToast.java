/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable {

	final Audio461320 owner;

	TrackInfoFailedToast(final Audio461320 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		owner.removeDialog(3);
		// The owner serves as the toast's context.
		Toast toast = Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
