/*
 * Fills the activity's track-info fields for one item from the returned TrackInfo and replaces
 * dialog 3 with dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev704580.app868486;

final class Audio461329$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio461329 activity;

    Audio461329$17(Audio461329 audio461329, AudioItem audioitem) {
        activity = audio461329;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio461329.access$4500(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio461329.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio461329.access$4700(activity);
        activity.showDialog(2);
    }
}
