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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
