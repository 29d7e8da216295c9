/*
 * Runnable that fills the track-info fields of Audio459282 from an AudioItem, using only the title
 * and description and blanking the others, then shows dialog 2. It first removes dialog 3, then
 * resets and prepares the track info, then assigns the fields. It refreshes the views last, so
 * they show the new values before the dialog opens.
 */
package com.mivorio.dev704580.app868486;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio459282 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio459282 _activity, AudioItem _item) {
        this.activity = _activity;
        this.item = _item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio459282.resetTrackInfo(activity);
        Audio459282.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio459282.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
