/*
 * Shows the track info dialog for an item with only its title and description, leaving artist,
 * album, year and comment blank.
 */
package com.mivorio.dev704580.app868486;

final class Audio461332$18 implements Runnable {
    final Audio461332 activity;
    final AudioItem item;
    
    Audio461332$18(final Audio461332 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoViews();
        // Here prepareTrackInfoDialog runs before the track fields are filled, while the
        // loaded-metadata listener calls it after updateTrackInfoViews.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoRequested = true;
        this.activity.showDialog(2);
    }
}
