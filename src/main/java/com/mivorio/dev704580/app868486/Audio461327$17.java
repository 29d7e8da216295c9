/*
 * Callback that fills the activity's track-info fields from a looked-up TrackInfo, using empty
 * strings when the lookup returned null, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

/*
 * Shows the track info dialog once the track info has been looked up.
 */
final class Audio461327$17 implements TrackInfoCallback {

    final Audio461327 activity;

    final AudioItem item;

    Audio461327$17(Audio461327 audio461327, AudioItem audioitem) {
        activity = audio461327;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio461327.access$4500(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, filled only with the item's title and description.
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
        Audio461327.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio461327.access$4700(activity);
        activity.showDialog(2);
    }
}
