package com.mivorio.dev704580.app868486;

final class Audio459781$17 implements TrackInfoCallback
{
    final Audio459781 owner;
    final AudioItem item;

    Audio459781$17(Audio459781 audio459781, AudioItem audioitem)
    {
        this.owner = audio459781;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed, and dialog 2 is shown only after every info field is set.
        owner.removeDialog(3);
        Audio459781.access$4500(owner);
        owner.infoTitle = item.title;
        // Null trackinfo leaves artist, album and genre as empty strings, never null.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio459781.access$4300(owner);
        owner.infoDialogRequested = true;
        Audio459781.access$4700(owner);
        owner.showDialog(2);
    }
}
