/*
 * Fills the activity's track info from the AudioItem alone when no details are available. Title
 * and description come from the item, while artist, album, year and shoutcast are blanked. It then
 * binds the fields, sets showingTrackInfo and shows dialog 2, after removing dialog 3 and clearing
 * old values.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoFallback implements Runnable {
    private final Audio461322 activity;
    private final AudioItem item;
    TrackInfoFallback(Audio461322 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.showTrackInfoViews();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        this.activity.bindTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
