/*
 * Shows the track-info dialog for one audio item with only its title and description filled in. It
 * removes dialog 3, clears the fields, blanks artist, album, year and shoutcast, refreshes the
 * views and opens dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio459281$18 implements Runnable {
    final Audio459281 activity;
    final AudioItem audioItem;

    Audio459281$18(Audio459281 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio459281.clearTrackInfo(this.activity);
        // Unlike the TrackInfo callback, this updates the dialog before the fields are refilled.
        Audio459281.updateTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio459281.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
