/*
 * Shows dialog 2 with only the item's title and description, clearing the other fields; unlike the
 * metadata listener, it calls updateTrackInfoView before any field is set.
 */
package com.mivorio.dev704580.app868486;

final class Audio459788$18 implements Runnable {
    final Audio459788 owner;
    final AudioItem item;

    Audio459788$18(Audio459788 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;

    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoViews();
        owner.updateTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
