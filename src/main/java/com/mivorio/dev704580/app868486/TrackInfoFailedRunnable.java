/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio459282 activity;

    TrackInfoFailedRunnable(Audio459282 _activity) {
        this.activity = _activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
