/*
 * Does the same as the null-TrackInfo path of Audio461576$17: it removes dialog 3, fills the title
 * and description from the item and empties the other track fields, then shows dialog 2. Unlike
 * that path, it calls access$4700 before the fields are set rather than after.
 */
package com.mivorio.dev704580.app868486;

final class Audio461576$18
    implements Runnable
{
    final Audio461576 outer;
    final AudioItem item;

    Audio461576$18(Audio461576 audio461576, AudioItem audioitem)
    {
        outer = audio461576;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio461576.access$4500(outer);
        Audio461576.access$4700(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio461576.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
