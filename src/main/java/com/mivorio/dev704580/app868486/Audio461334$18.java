/*
 * Shows the track-info dialog for the captured item with no metadata: title and description come
 * from the item, and every other field is set to an empty string.
 */
package com.mivorio.dev704580.app868486;

final class Audio461334$18 implements Runnable {
    final Audio461334 outer;
    final AudioItem item;

    Audio461334$18(Audio461334 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio461334.resetTrackInfoDialog(outer);
        // Unlike the metadata listener, this prepares the dialog before filling the fields and
        // updating the views.
        Audio461334.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio461334.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
