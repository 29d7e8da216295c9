/*
 * Moves Audio461333 from waiting for track info to showing it for one AudioItem: it removes one
 * dialog, fills the fields from the item's title and description with the rest blanked, lays out
 * the dialog and shows it.
 */
package com.mivorio.dev704580.app868486;

class ShowTrackRunnable implements Runnable {
    private final Audio461333 outer;
    private final AudioItem track;

    ShowTrackRunnable(final Audio461333 outer, final AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.stopWaitingForTrackInfo();
        outer.configureTrackInfoButtons();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.layOutTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
