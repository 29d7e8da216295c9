package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Audio461682 owner;

    TrackInfoFailureRunnable(Audio461682 owner) {
        this.owner = owner;
    }

    /**
     * Removes dialog 3, as the success paths do, then reports the failure in a long toast.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
