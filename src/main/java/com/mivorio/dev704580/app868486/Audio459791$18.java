/*
 * Runnable that swaps dialog 3 for dialog 2, showing only the item's title and description, with
 * artist, album, year and trackInfoShoutcast blank.
 */
package com.mivorio.dev704580.app868486;

final class Audio459791$18 implements Runnable {
   final Audio459791 outer;
   final AudioItem item;

   Audio459791$18(Audio459791 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio459791.resetTrackInfo(this.outer);
      // Here prepareTrackInfo runs before the fields are filled, unlike the callback that receives
      // info.
      Audio459791.prepareTrackInfo(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio459791.refreshTrackInfoViews(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
