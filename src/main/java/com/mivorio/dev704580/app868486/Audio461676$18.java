/*
 * Closes dialog 3 and shows dialog 2 for one item with only its title and description, leaving
 * artist, album, year and the Shoutcast field blank. Unlike Audio461676$17, it calls access$4700
 * before setting the fields rather than after access$4300.
 */
package com.mivorio.dev704580.app868486;

final class Audio461676$18 implements Runnable { final Audio461676 activity;
    final AudioItem item;

    Audio461676$18(Audio461676 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio461676.access$4500(activity);
        Audio461676.access$4700(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio461676.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
