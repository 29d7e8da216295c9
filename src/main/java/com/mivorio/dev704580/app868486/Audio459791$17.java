/*
 * Fills the activity's track-info fields for one item and shows dialog 2 after removing dialog 3;
 * title and description come from the item, artist, album and year from the callback's info.
 */
package com.mivorio.dev704580.app868486;

final class Audio459791$17 implements TrackInfoCallback {
   final Audio459791 outer;
   final AudioItem item;

   Audio459791$17(Audio459791 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audio459791.resetTrackInfo(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // A null info blanks artist, album and year instead of failing, and trackInfoShoutcast is
      // always cleared.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // Views are refreshed once every field is set, and prepareTrackInfo runs just before the
      // dialog is shown.
      Audio459791.refreshTrackInfoViews(this.outer);
      this.outer.showingTrackInfo = true;
      Audio459791.prepareTrackInfo(this.outer);
      this.outer.showDialog(2);
   }
}
