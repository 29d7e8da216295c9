/*
 * Runnable that removes dialog 3 and shows a long toast saying the track information could not be
 * obtained.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459793$19 implements Runnable {

    final Audio459793 activity;

    Audio459793$19(Audio459793 audio) {
        this.activity = audio;
    }

	  @Override
	  public final void run()
{
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

	}
