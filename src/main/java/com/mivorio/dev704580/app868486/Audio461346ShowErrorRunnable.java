package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/**
 * Removes dialog 3, then reports the failure with a toast.
 */
final class Audio461346ShowErrorRunnable
implements Runnable {
	@Override
	public void run() {
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
	
	Audio461346ShowErrorRunnable(Audio461346 owner)
	{
		this.owner = owner;
	}
	
	final Audio461346 owner;
}
