package com.mivorio.dev704580.app868486;

final class TrackInfoRunnable implements Runnable {
    final Audio459794 audio;
    final AudioItem item;
    TrackInfoRunnable(Audio459794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        // Same dialog as AudioInfoListener, but with only the title and description. The press
        // coordinates are set before the fields here rather than after.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.setPlayerPressCoordinates();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setContentVisibility();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
