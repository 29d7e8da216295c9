/*
 * Fills the activity's track-info fields for one audio item from a TrackInfo lookup, then opens
 * the track-info dialog. It removes dialog 3, clears and refills the fields, refreshes the views
 * and the dialog, and shows dialog 2; a null TrackInfo leaves artist, album and year as empty
 * strings.
 */
package com.mivorio.dev704580.app868486;

final class Audio459279$17 implements TrackInfoCallback {
    final Audio459279 activity;
    final AudioItem audioItem;

    Audio459279$17(Audio459279 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio459279.clearTrackInfo(this.activity);
        // Title and description always come from the audio item, not from the lookup, and
        // shoutcast is always blanked.
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio459279.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio459279.updateTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
