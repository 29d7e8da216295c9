package com.mivorio.dev704580.app868486;

/**
 * Shows track info using only the item's title and description, with every other field blank.
 */
final class Audio459792$18 implements Runnable {
    final Audio459792 this$0;
    final AudioItem val$item;
    
    Audio459792$18(Audio459792 audio459792, AudioItem audioItem) {
    	this$0 = audio459792;
    	val$item = audioItem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.getTmpTrackInfo();
        this$0.updateTime();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Fields are set first, then finalized, then the dialog is shown, in the same order as the
        // callback.
        this$0.finalizeTrackInfoStrings();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
