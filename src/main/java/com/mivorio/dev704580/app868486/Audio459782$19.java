package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459782$19
    implements Runnable
{
    final Audio459782 this$0;
    
    Audio459782$19(Audio459782 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure with a long toast (duration 1).
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
