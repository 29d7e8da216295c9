package com.mivorio.dev704580.app868486;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class TrackInfoRunnable implements Runnable {
    TrackInfoRunnable(final Audio461324 theSpecial, final AudioItem item) {
        owner_1 = theSpecial;
        _item_1 = item;
    }

    // Implement Runnable
    @Override
    public final void run() {
        owner_1.removeDialog(3);
        owner_1.clearTrackInfoState();
        // The view is refreshed before the fields are filled, unlike in TrackInfoDialogCallback.
        owner_1.refreshTrackInfoView();
        owner_1.trackInfoTitle = _item_1.title;
        owner_1.trackInfoArtist = "";
        owner_1.trackInfoAlbum = "";
        owner_1.trackInfoYear = "";
        owner_1.trackInfoShoutcast = "";
        owner_1.trackInfoDescription = _item_1.description;
        owner_1.updateTrackInfoFields();
        owner_1.showingTrackInfo = true;
        owner_1.showDialog(2);
    }

    private Audio461324 owner_1;
    private AudioItem _item_1;
}
