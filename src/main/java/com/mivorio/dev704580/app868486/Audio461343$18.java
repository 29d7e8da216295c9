/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing the other info fields; it fills the same fields as the metadata listener but without
 * any metadata.
 */
package com.mivorio.dev704580.app868486;

final class Audio461343$18 implements Runnable {
    final Audio461343 activity;
    final AudioItem item;

    Audio461343$18(Audio461343 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.endTrackInfoFetch();
        activity.scrollTrackInfoToTop();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.bindTrackInfo();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
