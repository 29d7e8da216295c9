package com.mivorio.dev704580.app868486;

/*
 * Shows the track info dialog without looked-up track info.
 */
final class Audio461327$18 implements Runnable {

    final Audio461327 this$0;

    final AudioItem val$a;

    Audio461327$18(Audio461327 audio461327, AudioItem audioitem) {
        this$0 = audio461327;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        // The same steps as the callback path, but with no lookup result.
        this$0.removeDialog(3);
        Audio461327.access$4500(this$0);
        Audio461327.access$4700(this$0);
        this$0.trackInfoTitle = val$a.title;
        // Blanked so values from an earlier track do not appear.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio461327.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
