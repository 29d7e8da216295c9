/*
 * Callback that fills the track-info fields of Audio459282 from a TrackInfo result and the
 * AudioItem, then shows dialog 2. Unlike ShowTrackInfoRunnable, it refreshes the views before it
 * calls prepareTrackInfoDialog.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoLoadedCallback implements TrackInfoCallback{
    final Audio459282 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio459282 _activity, AudioItem _item) {
        this.activity = _activity;
        this.item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti){
        activity.removeDialog(3);
        Audio459282.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo is allowed: artist, album and year become empty strings, so the dialog
        // still opens with the title and description.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio459282.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio459282.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
