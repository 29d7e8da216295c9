/*
 * Fills the track info fields of an Audio459402 for one AudioItem from a TrackInfo result,
 * refreshes the views, shows the panel and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio459402 outer;
    final AudioItem item;

    TrackInfoDialogCallback(Audio459402 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, while title and description still come from
        // the item.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showTrackInfoPanel();
        outer.showDialog(2);
    }
}
