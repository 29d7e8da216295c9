package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461578$19
        implements Runnable
{
    final Audio461578 outer;

    Audio461578$19(Audio461578 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
