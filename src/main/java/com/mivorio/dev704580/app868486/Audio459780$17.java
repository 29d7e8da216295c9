/*
 * Track-info callback that swaps dialog 3 for dialog 2. It resets the owner's track-info fields,
 * takes title and description from the item, and takes artist, album and year from the result, or
 * empty strings when the result is null. It then updates the views, prepares the dialog and shows
 * it.
 */
package com.mivorio.dev704580.app868486;

final class Audio459780$17 implements TrackInfoCallback
{
	final Audio459780 owner;
	final AudioItem item;

	Audio459780$17(Audio459780 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		Audio459780.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio459780.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio459780.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
