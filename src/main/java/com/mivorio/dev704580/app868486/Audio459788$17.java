/*
 * Fills the owner's track-info fields for one AudioItem, removes dialog 3 and then shows dialog 2.
 * Title and description always come from the item; artist, album and year come from the metadata,
 * or are empty when it is null. bindTrackInfo runs before showingTrackInfo is set.
 */
package com.mivorio.dev704580.app868486;

final class Audio459788$17 implements MetadataTask.Listener {
    final Audio459788 owner;
    final AudioItem item;

    Audio459788$17(Audio459788 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;

    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata trackinfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.getArtist();
            owner.trackInfoAlbum = trackinfo.getAlbum();
            owner.trackInfoYear = trackinfo.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoView();
        owner.showDialog(2);
    }
}
