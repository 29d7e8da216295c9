/*
 * Shows dialog 2 for an item with only its title and description, after removing dialog 3, the
 * pending track-info request and any stream-info dialogs; artist, album, year and shoutcast are
 * blanked.
 */
package com.mivorio.dev704580.app868486;

final class Audio461691$18 implements Runnable {
    final Audio461691 audio;
    final AudioItem item;

    Audio461691$18(Audio461691 audio, AudioItem item) { this.audio = audio; this.item = item; }

	public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfo();
        audio.removeStreamInfoDialogs();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
};
