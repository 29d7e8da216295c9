/*
 * Runnable that shows the item's title and description with empty artist, album, genre and
 * comment: it closes dialog 3, ends the fetch, binds the fields, marks the info ready and opens
 * dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio459782$18
    implements Runnable
{
    final Audio459782 activity;
    
    Audio459782$18(Audio459782 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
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
        activity.infoReady = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
