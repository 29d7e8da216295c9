package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast when track info cannot be fetched.
 */
final class Audio459792$19 implements Runnable {
    final Audio459792 this$0;
    
    Audio459792$19(Audio459792 audio459792) {
    	this$0 = audio459792;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
