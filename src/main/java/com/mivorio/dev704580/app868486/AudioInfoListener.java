/*
 * Handles loaded metadata for audio: it removes dialog 3, resets the track info, takes the title
 * and description from item and the artist, album and year from the metadata (or blanks when it is
 * null), then shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class AudioInfoListener implements MetadataTask.Listener {

    final Audio459794 audio;
    final AudioItem item;

    AudioInfoListener(Audio459794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setContentVisibility();
        audio.showingTrackInfo = true;
        audio.setPlayerPressCoordinates();
        audio.showDialog(2);
    }
}
