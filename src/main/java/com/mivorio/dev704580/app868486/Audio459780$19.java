/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459780$19 implements Runnable
{
	final Audio459780 owner;

	Audio459780$19(Audio459780 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).
			show();
	}
}
