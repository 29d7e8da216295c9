package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461343$19 implements Runnable {
    final Audio461343 argsArgument;

    Audio461343$19(Audio461343 argsArgument) {
        this.argsArgument = argsArgument;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        argsArgument.removeDialog(3);
        Toast.makeText(argsArgument, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
