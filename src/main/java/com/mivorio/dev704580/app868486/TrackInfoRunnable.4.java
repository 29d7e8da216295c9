package com.mivorio.dev704580.app868486;

final class TrackInfoRunnable implements Runnable {

    final Audio461682 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio461682 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    /**
     * Same display as a null TrackInfo result: only title and description are filled. Here
     * prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
