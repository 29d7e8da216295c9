/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast text blanked, pushes them into the views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio459404 activity;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio459404 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.dismissTrackInfoProgress();

        activity.trackTitleText = item.title;
        activity.trackArtistText = "";
        activity.trackAlbumText = "";
        activity.trackYearText = "";
        activity.trackShoutcastText = "";
        activity.trackDescriptionText = item.description;

        // Called only after all six text fields are set, so the views get the complete set.
        activity.applyTrackInfoToViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
