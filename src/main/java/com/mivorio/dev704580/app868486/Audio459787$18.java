/*
 * Fills the activity's track fields from the item alone, clears artist, album, release date and
 * description, marks the info ready and shows dialog 2. Unlike the track-info callback, this one
 * calls access$4700 before any field is set.
 */
package com.mivorio.dev704580.app868486;

final class Audio459787$18
  implements Runnable
{
  final Audio459787 activity;
  final AudioItem item;

  Audio459787$18(Audio459787 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio459787.access$4500(activity);
    Audio459787.access$4700(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbumTitle = "";
    activity.trackReleaseDate = "";
    activity.trackDescription = "";
    activity.trackUrl = item.url;
    Audio459787.access$4300(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
