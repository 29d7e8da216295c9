/*
 * TrackInfoCallback that replaces dialog 3 with dialog 2, filling the activity's track-info fields
 * from the item's title and description and, when present, the artist, album and year in
 * TrackInfo.
 */
package com.mivorio.dev704580.app868486;

final class Audio459786$TrackInfoHandler implements TrackInfoCallback {
    final Audio459786 audio;
    final AudioItem item;

    Audio459786$TrackInfoHandler(Audio459786 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings, not null, so the dialog
        // still opens with just the title and description.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // refreshTrackInfoState runs after the fields are set here, whereas ShowTrackInfoTask
        // calls it before setting them.
        audio.refreshTrackInfoState();
        audio.showDialog(2);
    }
}
