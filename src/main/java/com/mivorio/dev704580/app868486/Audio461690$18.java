/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and shoutcast blank. Here the dialog is refreshed right after the reset, before any field
 * is set, rather than after binding.
 */
package com.mivorio.dev704580.app868486;

final class Audio461690$18 implements Runnable {
   Audio461690$18(Audio461690 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfo();
      this.outer.refreshTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.bindTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }

   final Audio461690 outer;
   final AudioItem item;
}
