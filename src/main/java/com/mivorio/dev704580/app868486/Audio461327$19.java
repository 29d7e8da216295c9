package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/*
 * Reports that the track info could not be loaded.
 */
final class Audio461327$19 implements Runnable {

    final Audio461327 activity;

    Audio461327$19(Audio461327 audio461327) {
        activity = audio461327;
    }

    @Override
    public final void run() {
        // Closes the dialog first, then reports the failure in a long toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
