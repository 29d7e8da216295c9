/*
 * Removes dialog 3 on the Audio461576 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461576$19
    implements Runnable
{
    final Audio461576 outer;

    Audio461576$19(Audio461576 audio461576)
    {
        outer = audio461576;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
