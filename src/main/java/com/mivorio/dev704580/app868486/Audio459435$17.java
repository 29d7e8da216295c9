/*
 * Takes the track info for one audio item and copies the item's title and description, plus the
 * result's artist, album and year, into the owning Audio459435. It then shows the content dialog;
 * a null result leaves those three fields blank, and the shoutcast field is always cleared.
 */
package com.mivorio.dev704580.app868486;

/**
 * Callback that fills in the track info and shows the content dialog.
 */
final class Audio459435$17 implements TrackInfoCallback {
    final Audio459435 outer;
    final AudioItem         item;

    Audio459435$17(final  Audio459435 outer,  AudioItem item) {
        this.outer = outer;
        this.item =  item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo TI) {
        outer.removeDialog(3);
        Audio459435.clearTrackInfoRequest(outer);
        outer.trackInfoTitle = item.title;
        if (TI != null) {
            outer.trackInfoArtist = TI.artist;
            outer.trackInfoAlbum =  TI.album;
            outer.trackInfoYear =   TI.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum =  "";
            outer.trackInfoYear =   "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // Every field is set before refreshTrackInfo and showDialog, so the dialog shows this item
        // rather than a previous one.
        Audio459435.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio459435.prepareContentDialog(outer);
        outer.showDialog(2);
    }
}
