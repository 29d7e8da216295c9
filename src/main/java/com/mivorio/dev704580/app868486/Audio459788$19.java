/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459788$19 implements Runnable {
    final Audio459788 owner;

    Audio459788$19(Audio459788 audio) {
        owner = audio;

    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
