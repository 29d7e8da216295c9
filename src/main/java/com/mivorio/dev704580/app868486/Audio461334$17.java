/*
 * Fills the outer Audio461334's track-info fields from the captured item and the loaded metadata,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461334$17 implements MetadataTask.Listener {
    final Audio461334 outer;
    final AudioItem item;

    Audio461334$17(Audio461334 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata trackinfo) {
        outer.removeDialog(3);
        Audio461334.resetTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.getArtist();
            outer.trackInfoAlbum = trackinfo.getAlbum();
            outer.trackInfoYear = trackinfo.getYear();
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here; only title and description come from the
        // item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are assigned before the views are updated and the dialog is prepared and
        // shown.
        Audio461334.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio461334.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
