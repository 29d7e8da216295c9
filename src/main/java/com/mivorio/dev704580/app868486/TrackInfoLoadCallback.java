/*
 * When track details arrive, removes dialog 3, clears the activity's track-info fields, and fills
 * in title and description from the AudioItem and artist, album and year from the details. It then
 * binds the fields and shows dialog 2. A null TrackDetails is not treated as a failure: those
 * three fields are blanked and the dialog still opens with the item's own text.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoLoadCallback implements TrackDetailsCallback {
    private final Audio461322 activity;
    private final AudioItem item;
    TrackInfoLoadCallback(Audio461322 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        this.activity.bindTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showTrackInfoViews();
        this.activity.showDialog(2);
    }
}
