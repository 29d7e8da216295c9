/*
 * A listener that, when metadata arrives, closes dialog 3, ends the fetch, fills the owner's info
 * fields and shows dialog 2. Title and URL always come from the item, artist, album and genre from
 * the metadata, blanked when it is null, and the comment is always blank.
 */
package com.mivorio.dev704580.app868486;

final class Audio459781$17 implements MetadataTask.Listener
{
    final Audio459781 owner;
    final AudioItem item;

    Audio459781$17(Audio459781 audio459781, AudioItem audioitem)
    {
        this.owner = audio459781;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.endTrackInfoFetch();
        owner.infoTitle = item.title;
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.getArtist();
            owner.infoAlbum = trackinfo.getAlbum();
            owner.infoGenre = trackinfo.getGenre();
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.bindTrackInfo();
        // The flag is set before showDialog so the owner knows this dialog was asked for by a
        // finished fetch.
        owner.infoDialogRequested = true;
        owner.scrollTrackInfoToTop();
        owner.showDialog(2);
    }
}
