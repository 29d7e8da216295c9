/*
 * Receives fetched track info for an item and displays it: dialog 3 is closed, the owner's track
 * info fields are filled from the item and the result, the showing flag is set and dialog 2 is
 * shown.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoLoadedListener
implements TrackInfoCallback
{
    final Audio461325 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio461325 anOwner, AudioItem anItem)
    {
        owner = anOwner;
        item = anItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo aTrackInfo)
    {
        owner.removeDialog(3);
        owner.removePlaceholderArtworkImmediately();
        owner.trackInfoTitle = item.title;
        // A null result counts as having no details: artist, album and year become empty strings,
        // while the title and description still come from the item.
        if(aTrackInfo != null)
        {
            owner.trackInfoArtist = aTrackInfo.artist;
            owner.trackInfoAlbum = aTrackInfo.album;
            owner.trackInfoYear = aTrackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setArtwork();
        owner.showingTrackInfo = true;
        // Unlike the fallback runnable, this removal of the placeholder artwork runs after
        // setArtwork instead of before it.
        owner.removePlaceholderArtwork();
        owner.showDialog(2);
    }
}
