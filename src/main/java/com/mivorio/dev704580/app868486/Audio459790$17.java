package com.mivorio.dev704580.app868486;

final class Audio459790$17 implements TrackInfoCallback {
    final Audio459790 this$0;
    final AudioItem val$item;

    Audio459790$17(Audio459790 audio459790, AudioItem audioItem) {
        this.this$0 = audio459790;
        this.val$item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and year
     * are blanked so values from an earlier track do not linger.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio459790.access$4500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared on this path, whether or not track info arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio459790.access$4300(this.this$0);
        this.this$0.trackInfoReady = true;
        Audio459790.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
