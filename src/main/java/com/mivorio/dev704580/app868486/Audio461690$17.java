/*
 * Fills the outer object's track-info fields for one AudioItem when track info arrives, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item; artist, album and year
 * come from trackInfo or are blank when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev704580.app868486;

final class Audio461690$17 implements TrackInfoCallback {
   Audio461690$17(Audio461690 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfo();
      this.outer.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // Binding runs after every field is assigned, so the views receive this item's values.
      this.outer.bindTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.refreshTrackInfoDialog();
      this.outer.showDialog(2);
   }

   final Audio461690 outer;
   final AudioItem item;
}
