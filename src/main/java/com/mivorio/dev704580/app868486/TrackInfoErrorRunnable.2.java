/*
 * Dismisses dialog 3 on an Audio459402 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio459402 outer;

    TrackInfoErrorRunnable(Audio459402 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
