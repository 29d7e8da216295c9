package com.mivorio.dev704580.app868486;

final class Audio461332$18 implements Runnable {
    final Audio461332 this$0;
    final AudioItem val$item;
    
    Audio461332$18(final Audio461332 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Fallback when no track info is available: only the title and description come from the
        // item.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoViews();
        // Here the dialog is prepared before the fields are reset, unlike the track-info callback.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoRequested = true;
        this.this$0.showDialog(2);
    }
}
