package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459793$19 implements Runnable {

    final Audio459793 this$0;

    Audio459793$19(Audio459793 audio) {
        this.this$0 = audio;
    }

	  @Override
	  public final void run()
{
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
}

	}
