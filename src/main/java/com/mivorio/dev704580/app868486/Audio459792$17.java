package com.mivorio.dev704580.app868486;

/**
 * Callback that fills the activity's track info fields for one AudioItem and then shows dialog 2.
 */
final class Audio459792$17
implements TrackInfoCallback {
    final Audio459792 this$0;
    final AudioItem val$item;

    Audio459792$17(Audio459792 audio459792, AudioItem audioItem) {
    	this$0 = audio459792;
    	val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this$0.removeDialog(3);
        this$0.getTmpTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All fields must be set before finalizing, and showingTrackInfo before showDialog.
        this$0.finalizeTrackInfoStrings();
        this$0.showingTrackInfo = true;
        this$0.updateTime();
        this$0.showDialog(2);
    }
}
