/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461349$19
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio461349$19(Audio461349 audio)
	{
		this.audio = audio;
	}

	final Audio461349 audio;
}
