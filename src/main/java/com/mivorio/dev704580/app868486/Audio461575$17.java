/*
 * Fills and shows the track info dialog once a track info lookup for one item finishes. Dialog 3
 * is removed, the stored track info is reset, and the title and description come from the item
 * while artist, album and year come from the TrackInfo. The views are then refreshed and dialog 2
 * is shown.
 */
package com.mivorio.dev704580.app868486;

final class Audio461575$17 implements TrackInfoCallback {

    final Audio461575 activity;
    final AudioItem item;

    Audio461575$17(Audio461575 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio461575.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than values from
        // an earlier lookup.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        // The description comes from the item, not from the lookup result.
        activity.trackInfoDescription = item.description;
        Audio461575.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio461575.showTrackInfoDialog(activity);
        activity.showDialog(2); // track info dialog
    }
}
