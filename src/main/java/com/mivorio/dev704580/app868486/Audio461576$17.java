/*
 * Receives track info for one AudioItem, fills the Audio461576 track fields and shows dialog 2
 * after removing dialog 3. Title and description always come from the item. Artist, album and year
 * come from the TrackInfo, or become empty strings when it is null, and the shoutcast field is
 * always cleared.
 */
package com.mivorio.dev704580.app868486;

final class Audio461576$17 implements TrackInfoListener
{
    final Audio461576 outer;
    final AudioItem item;

    Audio461576$17(Audio461576 audio461576, AudioItem audioitem)
    {
        outer = audio461576;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio461576.access$4500(outer);
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio461576.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio461576.access$4700(outer);
        outer.showDialog(2);
    }
}
