/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459792$19 implements Runnable {
    final Audio459792 activity;
    
    Audio459792$19(Audio459792 audio459792) {
    	activity = audio459792;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
