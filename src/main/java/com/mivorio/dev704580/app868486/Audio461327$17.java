package com.mivorio.dev704580.app868486;

/*
 * Shows the track info dialog once the track info has been looked up.
 */
final class Audio461327$17 implements TrackInfoCallback {

    final Audio461327 this$0;

    final AudioItem val$a;

    Audio461327$17(Audio461327 audio461327, AudioItem audioitem) {
        this$0 = audio461327;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio461327.access$4500(this$0);
        this$0.trackInfoTitle = val$a.title;
        // Without track info, the fields are blanked so values from an earlier track do not
        // appear.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This path never has stream info, so it is always blank.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio461327.access$4300(this$0);
        // The flag is set before the dialog is shown.
        this$0.showingTrackInfo = true;
        Audio461327.access$4700(this$0);
        final Audio461327 activity1 = this$0;
        activity1.showDialog(2);
    }
}
