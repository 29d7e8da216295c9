package com.mivorio.dev704580.app868486;

/**
 * Shows the track info dialog for one item using the TrackInfo that was looked up.
 */
final class Audio459281$17 implements TrackInfoCallback {
    final /* synthetic */ Audio459281 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio459281$17(Audio459281 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio459281.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null trackInfo still opens the dialog, with the item's title and description and an
        // empty artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // The fields are filled in and the views refreshed before showingTrackInfo is set and
        // dialog 2 is shown.
        Audio459281.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio459281.updateTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
