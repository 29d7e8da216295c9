package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio461580 owner;

    TrackInfoErrorToast(Audio461580 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
