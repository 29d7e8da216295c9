/*
 * Callback that removes dialog 3, fills the owner's track-info fields and shows dialog 2. Title
 * and description always come from the item, while artist, album and year come from the TrackInfo
 * when one is given.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio461580 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio461580 owner,
                            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void callback(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio461580.access$4500(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio461580.access$4300(this.owner);
        this.owner.showingTrackInfo = true;

        // Here access$4700 runs after the fields are filled, whereas TrackInfoFallback calls it
        // before filling them.
        Audio461580.access$4700(this.owner);
        this.owner.showDialog(2);
    }
}
