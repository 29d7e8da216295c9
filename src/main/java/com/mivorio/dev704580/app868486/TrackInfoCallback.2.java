package com.mivorio.dev704580.app868486;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio461682 owner;
    final AudioItem item;

    TrackInfoCallback(Audio461682 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    /**
     * Fields are filled and the views updated before showingTrackInfo is set and dialog 2 is
     * shown. Dialog 3 is removed first.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
