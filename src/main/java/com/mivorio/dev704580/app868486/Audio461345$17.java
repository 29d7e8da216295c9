/*
 * Callback run when track info for one AudioItem has loaded; it fills the outer Audio461345's
 * track-info fields and shows a dialog. Title and description always come from the item, while
 * artist, album and year come from the TrackInfo, or are empty strings when it is null.
 */
package com.mivorio.dev704580.app868486;

final class Audio461345$17
  implements TrackInfoCallback
{
  final Audio461345 outer;
  final AudioItem item;

  Audio461345$17(Audio461345 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // The dialog with id 3 is removed before the fields are refilled and the dialog with id 2 is
    // shown.
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Views are updated from the new fields before the dialog is prepared and shown.
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
