/*
 * Runnable that removes dialog 3 from the given Audio459786 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459786$ShowTrackInfoErrorTask implements Runnable {
    final Audio459786 audio;

    Audio459786$ShowTrackInfoErrorTask(Audio459786 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
