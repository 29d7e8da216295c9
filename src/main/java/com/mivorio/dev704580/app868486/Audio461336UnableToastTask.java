/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the owner.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461336UnableToastTask implements Runnable {
    final Audio461336 owner;

    Audio461336UnableToastTask(Audio461336 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
