/*
 * Runnable that shows the track-info dialog for one AudioItem using only the item's title and
 * description, with artist, album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev704580.app868486;

final class Audio461345$18
  implements Runnable
{
  final Audio461345 outer;
  final AudioItem item;

  Audio461345$18(Audio461345 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    // Here the dialog is prepared before the fields are set and the views updated, the reverse of
    // the order used by the TrackInfoCallback above.
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
