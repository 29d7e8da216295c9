/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459781$19 implements Runnable
{
    final Audio459781 owner;

    Audio459781$19(Audio459781 audio459781)
    {
        this.owner = audio459781;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 2 is not shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
