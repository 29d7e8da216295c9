/*
 * Receives track information for one AudioItem. It closes dialog 3, fills the activity's
 * track-info fields from the TrackInfo, or with empty strings when that is null, and takes the
 * title and description from the item before showing dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio459792$17
implements TrackInfoCallback {
    final Audio459792 activity;
    final AudioItem item;

    Audio459792$17(Audio459792 audio459792, AudioItem audioItem) {
    	activity = audio459792;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        activity.removeDialog(3);
        activity.getTmpTrackInfo();
        activity.trackInfoTitle = item.title;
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
        // Runs after every field is assigned, so the finalized strings reflect the values set
        // above.
        activity.finalizeTrackInfoStrings();
        activity.showingTrackInfo = true;
        activity.updateTime();
        activity.showDialog(2);
    }
}
