package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/**
 * UI event handler to alert on errors while getting track info.
 */
final class Audio459435$19 implements Runnable {
    final  Audio459435 outer;

    Audio459435$19(final  Audio459435 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // The dialog is dismissed before the alert, and no retry is made.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
