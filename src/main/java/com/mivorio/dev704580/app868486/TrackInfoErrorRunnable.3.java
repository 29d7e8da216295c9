package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio459794 audio;
    TrackInfoErrorRunnable(Audio459794 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        // Dialog 3 is dismissed first, then a long toast reports the failure.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
