/*
 * Fills the activity's track-info fields when a track-info lookup answers, stores them, and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio461696 activity;
    final AudioItem item;

    TrackInfoCallback(Audio461696 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);

        activity.preparePlayerDialog();

        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year blank; the title and
        // description come from the item either way.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.storeTrackInfo();
        activity.showingTrackInfo = true;
        activity.updatePlayerDialog();

        // Shown only after the fields are filled, stored and applied by updatePlayerDialog.
        activity.showDialog(2);
    }
}
