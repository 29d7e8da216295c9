/*
 * Runnable that shows the track info dialog using only the item's own title and description, with
 * artist, album, year and shoutcast blank.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoRunnable implements Runnable {
    TrackInfoRunnable(final Audio461324 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Implement Runnable
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        // The view is refreshed right after clearing, before the new fields are set;
        // updateTrackInfoFields then applies them.
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private Audio461324 owner;
    private AudioItem item;
}
