/*
 * Runnable that removes the owner's dialog with id 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	final Audio461328 owner;
	
	UnableToGetTrackInfoTask(Audio461328 parent) {
		this.owner = parent;
	}
		
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
