/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio459787$19
  implements Runnable
{
  final Audio459787 activity;

  Audio459787$19(Audio459787 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed before the toast.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
