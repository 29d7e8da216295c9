/*
 * Runnable that removes dialog 3, calls the owner's access$4500 and access$4700, fills the owner's
 * track-info fields from the item's title and description alone, and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoFallback implements Runnable {
    final Audio461580 owner;
    final AudioItem item;

    TrackInfoFallback(Audio461580 owner,
                      AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio461580.access$4500(this.owner);
        Audio461580.access$4700(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast become empty strings, not null, the same values
        // TrackInfoLoadedCallback writes when no TrackInfo arrives.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio461580.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
