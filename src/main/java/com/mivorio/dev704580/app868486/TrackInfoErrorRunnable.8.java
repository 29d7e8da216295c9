/*
 * Error path of a track-info request: it removes dialog 3 and shows a long toast saying track info
 * is unavailable.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio461696 activity;

    TrackInfoErrorRunnable(Audio461696 activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
