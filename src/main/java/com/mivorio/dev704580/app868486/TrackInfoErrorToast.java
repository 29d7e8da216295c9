/*
 * Removes the activity's dialog 3 and shows a long toast saying track info could not be retrieved.
 * It touches dialogs and a toast, so it must run on the UI thread.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    private final Audio461322 activity;
    TrackInfoErrorToast(Audio461322 activity) {
        super();
        this.activity = activity;
    }
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
