/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461694$19 implements Runnable
{
    private final Audio461694 audio;
    
    Audio461694$19(Audio461694 audio) {
    	this.audio = audio;
    }

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
