/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461676$19 implements Runnable { final Audio461676 activity;

    Audio461676$19(Audio461676 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
