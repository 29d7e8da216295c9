/*
 * Shows track info built from the item alone: title and description from the item, artist, album,
 * year and shoutcast empty, then dialog 3 is replaced by dialog 2. Unlike the TrackInfoCallback
 * version, access$4700 runs before the fields are set.
 */
package com.mivorio.dev704580.app868486;

final class Audio461329$18 implements Runnable {
    final AudioItem item;
    final Audio461329 activity;

    Audio461329$18(Audio461329 audio461329, AudioItem audioitem) {
        activity = audio461329;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio461329.access$4500(activity);
        Audio461329.access$4700(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio461329.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
