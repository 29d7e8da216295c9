/*
 * When track information arrives for an item, fills the activity's track fields and then swaps
 * dialog 3 for dialog 2. The title and URL always come from the item. Artist, album and release
 * date come from trackInfo, or are set to empty strings when it is null. trackInfoReady is set
 * before access$4700 and the dialog.
 */
package com.mivorio.dev704580.app868486;

final class Audio459787$17
  implements TrackInfoCallback
{
  final Audio459787 activity;
  final AudioItem item;

  Audio459787$17(Audio459787 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio459787.access$4500(activity);
    activity.trackTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbumTitle = trackInfo.albumTitle;
      activity.trackReleaseDate = trackInfo.releaseDate;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbumTitle = "";
      activity.trackReleaseDate = "";
    }
    activity.trackDescription = "";
    activity.trackUrl = item.url;
    Audio459787.access$4300(activity);
    activity.trackInfoReady = true;
    Audio459787.access$4700(activity);
    activity.showDialog(2);
  }
}
