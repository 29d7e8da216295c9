/*
 * Listener that, once metadata arrives, closes dialog 3, ends the fetch, fills the activity's info
 * fields from the item and the metadata, and then shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461343$17 implements MetadataTask.Listener {
    final Audio461343 activity;
    final AudioItem item;

    Audio461343$17(Audio461343 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        activity.removeDialog(3);
        activity.endTrackInfoFetch();
        activity.infoTitle = item.title;
        // Null metadata blanks artist, album and genre rather than keeping the values from an
        // earlier track.
        if (metadata != null) {
            activity.infoArtist = metadata.getArtist();
            activity.infoAlbum = metadata.getAlbum();
            activity.infoGenre = metadata.getGenre();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.bindTrackInfo();
        // Set before scrollTrackInfoToTop and showDialog(2) run.
        activity.trackInfoShown = true;
        activity.scrollTrackInfoToTop();
        activity.showDialog(2);
    }
}
