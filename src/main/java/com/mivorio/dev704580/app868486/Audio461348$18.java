/*
 * Shows track info for one item with no TrackInfo result, keeping only the item's title and
 * description and clearing the rest before dialog 2 appears.
 */
package com.mivorio.dev704580.app868486;

/*package*/ final class Audio461348$18
	implements Runnable
{

	final Audio461348 activity;
	final AudioItem item;

	/*package*/ Audio461348$18(Audio461348 audio461348, AudioItem audioitem)
	{
		activity = audio461348;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		 Audio461348.removeTrackInfo(activity);
		 // Unlike the TrackInfo callback, this calls access$4700 before the fields are set, not
		 // after.
		 Audio461348.access$4700(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		 Audio461348.handleTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
