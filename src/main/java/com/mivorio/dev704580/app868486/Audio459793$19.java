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
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
}

	}
