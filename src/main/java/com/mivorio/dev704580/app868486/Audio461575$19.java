/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message when track
 * info could not be fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461575$19 implements Runnable {

    final Audio461575 activity;

    Audio461575$19(Audio461575 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
