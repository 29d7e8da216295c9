/*
 * Runnable that blanks the artist, album, year and shoutcast fields, takes title and description
 * from the item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

/*
 * Shows the track info dialog without looked-up track info.
 */
final class Audio461327$18 implements Runnable {

    final Audio461327 activity;

    final AudioItem item;

    Audio461327$18(Audio461327 audio461327, AudioItem audioitem) {
        activity = audio461327;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as in Audio461327$17.
        activity.removeDialog(3);
        Audio461327.access$4500(activity);
        Audio461327.access$4700(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio461327.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
