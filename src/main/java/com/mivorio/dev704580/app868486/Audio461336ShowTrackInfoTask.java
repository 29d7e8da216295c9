/*
 * Runnable that clears dialog 3, async dialogs and the track-info lookup, then fills the owner's
 * track-info fields from the item. Artist, album, year and stream fields are left blank, and the
 * dialog is refreshed before dialog 2 is shown.
 */
package com.mivorio.dev704580.app868486;

final class Audio461336ShowTrackInfoTask implements Runnable {
    final Audio461336 owner;
    final AudioItem item;

    Audio461336ShowTrackInfoTask(Audio461336 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.removeAsyncDialogs();
        this.owner.clearTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
