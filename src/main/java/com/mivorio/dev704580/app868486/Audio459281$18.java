package com.mivorio.dev704580.app868486;

/**
 * Shows the dialog with only the item's own title and description.
 */
final class Audio459281$18 implements Runnable {
    final /* synthetic */ Audio459281 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio459281$18(Audio459281 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio459281.clearTrackInfo(this.this$0);
        // Unlike the TrackInfoCallback path, updateTrackInfoDialog runs here before the fields are
        // assigned.
        Audio459281.updateTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio459281.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
