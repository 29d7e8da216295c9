/*
 * Runnable that closes dialog 3 and opens dialog 2 for one audio item, showing only its title and
 * description with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev704580.app868486;

final class Audio461340$18 implements Runnable {

    final Audio461340 owner;
    final AudioItem item;

    Audio461340$18 (final Audio461340 w, final AudioItem item) {
        this.owner = w;
        this.item = item;
    }

    @Override
    public final void run () {
        owner.removeDialog(3);
        owner.clearTrackInfoCache();
        // Unlike the track info callback, prepareTrackInfoDialog runs here before the track fields
        // are assigned.
        owner.prepareTrackInfoDialog ();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoVisibility();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
