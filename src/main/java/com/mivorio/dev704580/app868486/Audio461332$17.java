package com.mivorio.dev704580.app868486;

final class Audio461332$17 implements MetadataTask.Listener {
    final Audio461332 this$0;
    final AudioItem val$item;
    
    Audio461332$17(final Audio461332 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata trackInfo) {
        // Closes dialog 3 and refills the track fields before dialog 2 is prepared and shown from
        // them.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoViews();
        this.this$0.trackTitle = this.val$item.title;
        // Without track info, artist, album and year are blanked so that no values from the
        // previous track remain.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.getArtist();
            this.this$0.trackAlbum = trackInfo.getAlbum();
            this.this$0.trackYear = trackInfo.getYear();
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoRequested = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
