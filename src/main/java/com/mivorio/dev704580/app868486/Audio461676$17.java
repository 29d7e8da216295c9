/*
 * Receives track info for one item, closes dialog 3, fills the activity's track-info fields from
 * the item and the result, and then shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461676$17 implements TrackInfoListener { final Audio461676 activity;
    final AudioItem item;

    Audio461676$17(Audio461676 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio461676.access$4500(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and the title
        // and description taken from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio461676.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio461676.access$4700(activity);
        activity.showDialog(2);
    }
}
