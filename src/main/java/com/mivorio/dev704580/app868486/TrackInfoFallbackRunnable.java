/*
 * Shows the track info panel for an AudioItem using only its title and description, blanking
 * artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio459402 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio459402 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.showTrackInfoPanel();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
