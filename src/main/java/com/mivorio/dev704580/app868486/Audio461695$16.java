/*
 * Passes stream info fetched for one AudioItem to the activity's track display, and keeps the raw
 * response on some errors.
 */
package com.mivorio.dev704580.app868486;

final class Audio461695$16
  implements StreamInfoFetcher.ResultListener
{
  final Audio461695 activity;
  final AudioItem item;

  Audio461695$16(Audio461695 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 store the response in lastBadHtml. Other errors are dropped without any
    // feedback.
    if (code == -3 || code == -1)
    {
      this.activity.lastBadHtml = response;
    }
  }
}
