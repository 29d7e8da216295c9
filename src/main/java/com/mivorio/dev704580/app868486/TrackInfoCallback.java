package com.mivorio.dev704580.app868486;

final class TrackInfoCallback
        implements TrackInfoListener {

    final Audio461333 outer;
    final AudioItem item;

    TrackInfoCallback(final Audio461333 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and waiting stopped before dialog 2 is shown with the new fields.
        outer.removeDialog(3);
        outer.stopWaitingForTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.layOutTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.configureTrackInfoButtons();
        outer.showDialog(2);
    }
}
