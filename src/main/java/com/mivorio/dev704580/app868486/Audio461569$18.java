/*
 * A fallback that shows dialog 2 using only the item's title and description, blanking the other
 * track fields.
 */
package com.mivorio.dev704580.app868486;

final class Audio461569$18
	implements Runnable
{
	final Audio461569 activity;
	final AudioItem item;

	Audio461569$18(Audio461569 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.setupShowTitleDescription();
		activity.configureTrackInfoDialog();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.setupAlbumArt();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
