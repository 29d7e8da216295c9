package com.mivorio.dev704580.app868486;

import android.widget.Toast;

final class Audio461695$19
  implements Runnable
{
  final Audio461695 activity;

  Audio461695$19(Audio461695 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed first so the toast is not left behind it.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
