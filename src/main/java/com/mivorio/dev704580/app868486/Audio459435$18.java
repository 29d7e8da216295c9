/*
 * Fills the owning Audio459435's track info from the item alone, blanking artist, album, year and
 * shoutcast, then shows the content dialog.
 */
package com.mivorio.dev704580.app868486;

/**
 * Shows the content dialog with the item's own title and description only.
 */
final class Audio459435$18 implements Runnable {
    final Audio459435 outer;
    final AudioItem         item;

    Audio459435$18(final  Audio459435 outer,  AudioItem item) {
        this.outer = outer;
        this.item =  item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio459435.clearTrackInfoRequest(outer);
        // Here prepareContentDialog runs before the track fields are filled, unlike the
        // TrackInfoCallback path; showDialog still comes last.
        Audio459435.prepareContentDialog(outer);
        outer.trackInfoTitle       = this.item.title;
        outer.trackInfoArtist      = "";
        outer.trackInfoAlbum       = "";
        outer.trackInfoYear        = "";
        outer.trackInfoShoutcast   = "";
        outer.trackInfoDescription = this.item.description;
        Audio459435.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
