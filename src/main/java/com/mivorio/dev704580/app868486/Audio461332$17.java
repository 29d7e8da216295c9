/*
 * Shows the track info dialog for an item once its metadata has loaded, filling artist, album and
 * year from the result, or with blanks when the result is null.
 */
package com.mivorio.dev704580.app868486;

final class Audio461332$17 implements MetadataTask.Listener {
    final Audio461332 activity;
    final AudioItem item;
    
    Audio461332$17(final Audio461332 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoViews();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.getArtist();
            this.activity.trackAlbum = trackInfo.getAlbum();
            this.activity.trackYear = trackInfo.getYear();
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // The comment is always blank and the description always comes from the item, not from the
        // metadata.
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog and showDialog run.
        this.activity.trackInfoRequested = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
