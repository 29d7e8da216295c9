/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461346ShowErrorRunnable
implements Runnable {
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio461346ShowErrorRunnable(Audio461346 activity)
	{
		this.activity = activity;
	}
	
	final Audio461346 activity;
}
