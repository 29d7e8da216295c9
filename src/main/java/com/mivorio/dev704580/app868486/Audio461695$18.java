/*
 * Shows the track-info dialog for one item using only its title and description, with the other
 * fields left blank.
 */
package com.mivorio.dev704580.app868486;

final class Audio461695$18
  implements Runnable
{
  final Audio461695 activity;
  final AudioItem item;

  Audio461695$18(Audio461695 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfoState();
    // Views are refreshed right after the reset, before the new fields are set, unlike in the
    // TrackInfo callback.
    this.activity.refreshTrackInfoViews();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.prepareTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
