/*
 * Runnable that removes the dialog with id 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461345$19
  implements Runnable
{
  final Audio461345 outer;

  Audio461345$19(Audio461345 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // The outer Audio461345 serves as the Context the toast needs.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
