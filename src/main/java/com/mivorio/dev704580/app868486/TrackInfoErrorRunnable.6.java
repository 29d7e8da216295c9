package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the track info dialog is not opened.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio461333 outer;

    TrackInfoErrorRunnable(final Audio461333 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
