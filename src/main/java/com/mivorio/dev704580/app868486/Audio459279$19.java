package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/**
 * On the failure path the track fields are left untouched; this only closes dialog 3 and shows a
 * toast.
 */
final class Audio459279$19 implements Runnable {
    final /* synthetic */ Audio459279 this$0;

    Audio459279$19(Audio459279 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
