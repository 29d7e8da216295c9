/*
 * When track info arrives, closes dialog 3, fills the track fields from the item and the info,
 * sets up the art and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461569$17
	implements TrackInfoListener
{
	final Audio461569 activity;
	final AudioItem item;

	Audio461569$17(Audio461569 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);

		activity.setupShowTitleDescription();

		activity.trackTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.setupAlbumArt();

		activity.showingTrackInfo = true;
		// Configured after the fields are set and before showDialog.
		activity.configureTrackInfoDialog();
		activity.showDialog(2);
	}
}
