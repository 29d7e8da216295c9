/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class ShowUnableToGetInfo implements Runnable {
	
	final Audio461573 owner;

	ShowUnableToGetInfo(Audio461573 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				com.mivorio.dev704580.app868486.R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
