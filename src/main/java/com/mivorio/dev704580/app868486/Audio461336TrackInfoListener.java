/*
 * Metadata callback that removes dialog 3 and async dialogs, then fills the owner's track-info
 * fields before showing dialog 2. Artist, album and year come from the loaded metadata, or are
 * blank when it is null, while title and description always come from the item.
 */
package com.mivorio.dev704580.app868486;

final class Audio461336TrackInfoListener implements MetadataTask.Listener {
    final Audio461336 owner;
    final AudioItem item;

    Audio461336TrackInfoListener(Audio461336 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata info) {
		owner.removeDialog(3);
		owner.removeAsyncDialogs();
		owner.trackInfoTitle = item.title;
        if(info != null) {
            owner.trackInfoArtist = info.getArtist();
            owner.trackInfoAlbum = info.getAlbum();
            owner.trackInfoYear = info.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoDialog();
        owner.showingTrackInfo = true;
        // The lookup is cleared only after the fields are set and refreshed, just before dialog 2
        // is shown.
        owner.clearTrackInfoLookup();
		owner.showDialog(2);
    }
}
