/*
 * Passes a stream loader's outcome to the activity: each result goes to a static helper together
 * with the item. A message is stored as the activity's errorMessage only when its code is -3 or
 * -1, and other codes are ignored.
 */
package com.mivorio.dev704580.app868486;

final class Audio459787$16
  implements StreamLoader.Listener
{
  final Audio459787 activity;
  final AudioItem item;

  Audio459787$16(Audio459787 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamResult result)
  {
    Audio459787.access$2900(activity, item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    if (code == -3 || code == -1)
    {
      activity.errorMessage = message;
    }
  }
}
