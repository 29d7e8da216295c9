/*
 * Fills the activity's track info fields for one item from a TrackInfo result, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

/*package*/ final class Audio461348$17
	implements TrackInfoCallback
{

	final Audio461348 activity;
	final AudioItem item;

	/*package*/ Audio461348$17(Audio461348 audio461348, AudioItem audioitem)
	{
		activity = audio461348;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		 Audio461348.removeTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, not null; title and
		// description always come from the item.
		if (trackinfo != null)
		{
		activity.trackInfoArtist = trackinfo.artist;
		activity.trackInfoAlbum = trackinfo.album;
		activity.trackInfoYear = trackinfo.year;
		} else
		{
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		 Audio461348.handleTrackInfo(activity);
		// Set only after handleTrackInfo has seen the new fields, and before dialog 2 is shown.
		activity.showingTrackInfo = true;
		 Audio461348.access$4700(activity);
		activity.showDialog(2);
	}
}
