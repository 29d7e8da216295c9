/*
 * Runnable that shows the track-info dialog for an item with only its title and description,
 * leaving artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev704580.app868486;

final class Audio461578$18
implements Runnable
{
    final Audio461578 outer;
    final AudioItem item;

    Audio461578$18(Audio461578 audio, AudioItem item)
    {
      outer = audio;
     this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Audio461578.resetTrackInfo(outer);

        // The dialog is prepared before the fields are set here, the reverse of the order in the
        // TrackInfoCallback above.
        Audio461578.prepareTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        Audio461578.applyTrackInfoLayout(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
