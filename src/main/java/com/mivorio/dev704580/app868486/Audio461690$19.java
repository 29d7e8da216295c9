/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461690$19 implements Runnable {
   Audio461690$19(Audio461690 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      // Dialog 2 is not shown here.
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio461690 outer;
}
