/*
 * Callback for one item that, when track info arrives, fills the activity's track-info fields and
 * shows dialog 2. It first removes dialog 3 and cancels the pending request. A null info leaves
 * artist, album and year empty, and the title and description come from the item.
 */
package com.mivorio.dev704580.app868486;

final class Audio461691$17 implements TrackInfoCallback {
    final Audio461691 audio;
    final AudioItem item;

    Audio461691$17(Audio461691 audio, AudioItem item) { this.audio = audio; this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.cancelTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.removeStreamInfoDialogs();
        audio.showDialog(2);
    }
};
