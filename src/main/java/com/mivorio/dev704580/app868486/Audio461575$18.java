/*
 * Shows the track info dialog for one item without any lookup: only the item's title and
 * description are filled in, and artist, album, year and shoutcast are left empty.
 */
package com.mivorio.dev704580.app868486;

final class Audio461575$18 implements Runnable {

    final Audio461575 activity;
    final AudioItem item;

    Audio461575$18(Audio461575 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio461575.resetTrackInfo(activity);
        // Unlike the lookup callback, showTrackInfoDialog runs here before the fields are filled;
        // the views are refreshed afterwards.
        Audio461575.showTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum= "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio461575.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2); // track info dialog
    }
}
