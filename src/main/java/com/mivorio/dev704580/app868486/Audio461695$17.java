/*
 * Fills the activity's track-info fields from a TrackInfo result for one item, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461695$17
  implements TrackInfoCallback
{
  final Audio461695 activity;
  final AudioItem item;

  Audio461695$17(Audio461695 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blank beside the item's
    // own title and description.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Fields are set before prepareTrackInfoFields and refreshTrackInfoViews run, so both see the
    // new values.
    this.activity.prepareTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.refreshTrackInfoViews();
    this.activity.showDialog(2);
  }
}
