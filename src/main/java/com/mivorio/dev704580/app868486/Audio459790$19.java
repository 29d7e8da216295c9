/*
 * Closes dialog 3 and tells the user, in a long toast, that track info could not be fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459790$19 implements Runnable {
    final Audio459790 activity;

    Audio459790$19(Audio459790 audio459790) {
        this.activity = audio459790;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
