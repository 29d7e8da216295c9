package com.mivorio.dev704580.app868486;

/**
 * Fills the owner's track-info fields and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    TrackInfoDialogCallback(final Audio461324 theSpecial, final AudioItem item) {
        owner_0 = theSpecial;
        _item_0 = item;
    }

    // Implement TrackInfoCallback
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner_0.removeDialog(3);
        owner_0.clearTrackInfoState();
        owner_0.trackInfoTitle = _item_0.title;
        // A null trackInfo leaves artist, album and year as empty strings, so those fields are
        // never null.
        if (trackInfo != null) {
            owner_0.trackInfoArtist = trackInfo.artist;
            owner_0.trackInfoAlbum = trackInfo.album;
            owner_0.trackInfoYear = trackInfo.year;
        } else {
            owner_0.trackInfoArtist = "";
            owner_0.trackInfoAlbum = "";
            owner_0.trackInfoYear = "";
        }
        owner_0.trackInfoShoutcast = "";
        owner_0.trackInfoDescription = _item_0.description;
        owner_0.updateTrackInfoFields();
        // The flag is set before the refresh so the refreshed view shows the new fields.
        owner_0.showingTrackInfo = true;
        owner_0.refreshTrackInfoView();
        owner_0.showDialog(2);
    }

    private Audio461324 owner_0;
    private AudioItem _item_0;
}
