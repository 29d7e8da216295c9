/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461326$19 implements Runnable {
		final Audio461326 owner;
	
		Audio461326$19(Audio461326 owner) {
			this.owner = owner;
		}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
