/*
 * Callback that fills the owner's track info fields from a TrackInfo result and then shows the
 * track info dialog.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    TrackInfoDialogCallback(final Audio461324 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Implement TrackInfoCallback
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the old state cleared first; blanks stand in when trackInfo is
        // null, and the fields are updated before the view refresh and showDialog(2).
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }

    private Audio461324 owner;
    private AudioItem item;
}
