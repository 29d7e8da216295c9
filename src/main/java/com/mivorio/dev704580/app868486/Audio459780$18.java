/*
 * Runnable that swaps dialog 3 for dialog 2 showing only the item's title and description, with
 * empty artist, album, year and shoutcast fields. The dialog is prepared before the fields are
 * filled and the views updated.
 */
package com.mivorio.dev704580.app868486;

final class Audio459780$18 implements Runnable
{
	final Audio459780 owner;
	final AudioItem item;

	Audio459780$18(Audio459780 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio459780.resetTrackInfo(owner);
		Audio459780.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio459780.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
