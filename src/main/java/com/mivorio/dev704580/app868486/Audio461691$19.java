/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461691$19 implements Runnable {
    final Audio461691 audio;

    Audio461691$19(Audio461691 audio) { this.audio = audio; }

	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
