/*
 * Shows dialog 2 for an item without looked-up details after removing dialog 3; the title and
 * description come from the item.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoRunnable implements Runnable {
    final Audio461696 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio461696 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);

        activity.preparePlayerDialog();
        activity.updatePlayerDialog();

        activity.trackInfoTitle = item.title;
        // Cleared so that no values from an earlier track stay in these activity fields.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.storeTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
