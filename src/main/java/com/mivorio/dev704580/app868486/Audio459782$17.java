package com.mivorio.dev704580.app868486;

final class Audio459782$17 implements MetadataTask.Listener
{
    final Audio459782 this$0;
    
    Audio459782$17(Audio459782 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata trackInfo)
    {
        this$0.removeDialog(3);
        this$0.endTrackInfoFetch();
        this$0.infoTitle = item.title;
        // A null trackInfo still opens dialog 2, with empty artist, album and genre alongside the
        // title and description.
        if(trackInfo != null)
        {
            this$0.infoArtist = trackInfo.getArtist();
            this$0.infoAlbum = trackInfo.getAlbum();
            this$0.infoGenre = trackInfo.getGenre();
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.bindTrackInfo();
        // Every info field and infoReady are set before showDialog(2) is called.
        this$0.infoReady = true;
        this$0.scrollTrackInfoToTop();
        this$0.showDialog(2);
    }

    final AudioItem item;
}
