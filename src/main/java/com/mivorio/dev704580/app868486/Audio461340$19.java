/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained,
 * with the owner as context.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461340$19 implements Runnable {

    final Audio461340 owner;

    Audio461340$19 (final Audio461340 w) {
        owner = w;
    }

    @Override
    public final void run () {
        owner.removeDialog (3);
        Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }

}
