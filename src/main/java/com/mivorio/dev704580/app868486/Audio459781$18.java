/*
 * A Runnable that shows the same track-info dialog as the metadata listener when no metadata is
 * used. It takes only the title and URL from the item and blanks the other fields; unlike the
 * listener, it scrolls to the top before binding.
 */
package com.mivorio.dev704580.app868486;

final class Audio459781$18 implements Runnable
{
    final Audio459781 owner;
    final AudioItem item;

    Audio459781$18(Audio459781 audio459781, AudioItem audioitem)
    {
        this.owner = audio459781;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.endTrackInfoFetch();
        owner.scrollTrackInfoToTop();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.bindTrackInfo();
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }
}
