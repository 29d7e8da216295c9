/*
 * Closes dialog 3 on the owner and shows a long toast saying track info is unavailable; Toast
 * needs a Looper thread, such as the main one.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class TrackInfoFailedRunnable
implements Runnable
{
    final Audio461325 owner;

    TrackInfoFailedRunnable(Audio461325 anOwner)
    {
        owner = anOwner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast
        .makeText
        (
            owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        )
        .show();
    }
}
