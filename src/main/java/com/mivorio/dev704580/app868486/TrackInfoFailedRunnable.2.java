/*
 * Closes dialog 3 and shows a long toast saying track info could not be had; removeDialog and
 * Toast need the activity's UI thread, so this has to run there.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio459404 activity;

    TrackInfoFailedRunnable(Audio459404 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        android.widget.Toast.makeText(activity,
                        R.string.unable_to_get_track_info,
                        android.widget.Toast.LENGTH_LONG).show();
    }
}
