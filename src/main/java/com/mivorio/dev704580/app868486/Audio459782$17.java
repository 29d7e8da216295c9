/*
 * On loaded metadata, closes dialog 3, ends the fetch and fills the activity's info fields, taking
 * title and description from the item and artist, album and genre from the metadata, or empty
 * strings when it is null. It then binds them, marks the info ready, scrolls to the top and opens
 * dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio459782$17 implements MetadataTask.Listener
{
    final Audio459782 activity;
    
    Audio459782$17(Audio459782 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata trackInfo)
    {
        activity.removeDialog(3);
        activity.endTrackInfoFetch();
        activity.infoTitle = item.title;
        if(trackInfo != null)
        {
            activity.infoArtist = trackInfo.getArtist();
            activity.infoAlbum = trackInfo.getAlbum();
            activity.infoGenre = trackInfo.getGenre();
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.bindTrackInfo();
        activity.infoReady = true;
        activity.scrollTrackInfoToTop();
        activity.showDialog(2);
    }

    final AudioItem item;
}
