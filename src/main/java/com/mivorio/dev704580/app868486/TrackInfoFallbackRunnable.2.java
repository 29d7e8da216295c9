/*
 * Shows track info for an item that has no fetched details: it closes dialog 3, clears the
 * placeholder artwork, takes the title and description from the item, blanks the other fields,
 * then sets the artwork and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoFallbackRunnable
implements Runnable
{
    final Audio461325 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio461325 anOwner, AudioItem anItem)
    {
        owner = anOwner;
        item = anItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.removePlaceholderArtworkImmediately();
        owner.removePlaceholderArtwork();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setArtwork();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
