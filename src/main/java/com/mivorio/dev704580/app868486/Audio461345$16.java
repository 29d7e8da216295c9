/*
 * Receives the outcome of a stream-info download for one AudioItem: success passes the StreamInfo
 * on to the outer Audio461345's loadTrackInfo, while an error keeps the returned text only for two
 * codes.
 */
package com.mivorio.dev704580.app868486;

final class Audio461345$16
  implements StreamInfoTask.ResultListener
{
  final Audio461345 outer;
  final AudioItem item;

  Audio461345$16(Audio461345 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDownloadError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned text.
    if ((errorCode == -3) || (errorCode == -1))
      this.outer.lastHtml = html;
  }

  @Override
  public final void onDownloaded(StreamInfo streamInfo)
  {
    this.outer.loadTrackInfo(this.item, streamInfo);
  }
}
