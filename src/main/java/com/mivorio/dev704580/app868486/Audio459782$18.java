package com.mivorio.dev704580.app868486;

final class Audio459782$18
    implements Runnable
{
    final Audio459782 this$0;
    
    Audio459782$18(Audio459782 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. The other info fields are
        // blanked so values from an earlier track do not remain.
        this$0.removeDialog(3);
        this$0.endTrackInfoFetch();
        this$0.scrollTrackInfoToTop();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.bindTrackInfo();
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
