package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461332$19 implements Runnable {
    final Audio461332 this$0;

    Audio461332$19(final Audio461332 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
