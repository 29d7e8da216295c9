/*
 * Fills the activity's track-info fields when a TrackInfo lookup ends: the title and description
 * come from the item, the artist, album and year from the lookup, and the shoutcast text is
 * blanked; then the views are updated and dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio459404 activity;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio459404 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackTitleText = item.title;

        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null)
        {
            activity.trackArtistText = trackInfo.artist;
            activity.trackAlbumText = trackInfo.album;
            activity.trackYearText = trackInfo.year;
        }
        else
        {
            activity.trackArtistText = "";
            activity.trackAlbumText = "";
            activity.trackYearText = "";
        }

        activity.trackShoutcastText = "";
        activity.trackDescriptionText = item.description;

        activity.applyTrackInfoToViews();

        activity.showingTrackInfo = true;

        activity.dismissTrackInfoProgress();

        activity.showDialog(2);
    }
}
