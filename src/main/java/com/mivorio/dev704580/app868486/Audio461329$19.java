/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461329$19 implements Runnable {
    final Audio461329 activity;

    Audio461329$19(Audio461329 audio461329) {
        activity = audio461329;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
