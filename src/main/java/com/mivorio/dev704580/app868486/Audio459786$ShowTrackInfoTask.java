/*
 * Runnable that shows dialog 2 with track info built from an item's title and description only. It
 * clears and refreshes the activity's track-info state, blanks the artist, album, year and
 * shoutcast fields, then updates the views.
 */
package com.mivorio.dev704580.app868486;

final class Audio459786$ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio459786 audio;

    Audio459786$ShowTrackInfoTask(Audio459786 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.refreshTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are updated before the dialog opens, so it shows these values and not stale
        // ones.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
