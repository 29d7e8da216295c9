/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461569$19 implements Runnable
{
	final Audio461569 activity;

	Audio461569$19(Audio461569 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
