/*
 * Receives track info for one audio item, closes dialog 3, copies the item's title and description
 * plus the info's artist, album and year into the owner, then shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461340$17 implements TrackInfoCallback {

    final Audio461340 owner;
    final AudioItem item;

    Audio461340$17 (final Audio461340 w, final AudioItem item) {
        this.owner = w;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (final TrackInfo ti) {
        // Cancel progress dialog
        owner.removeDialog (3);

        // Clear track info cache
        owner.clearTrackInfoCache ();

        // Show track info dialog
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no earlier track's values remain.
        if (ti != null) {
            owner.trackArtist = ti.artist;
            owner.trackAlbum = ti.album;
            owner.trackYear = ti.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast text is cleared whatever the lookup returned.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoVisibility ();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog ();
        owner.showDialog (2);
    }

}
