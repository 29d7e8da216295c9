/*
 * Shows the track info dialog for an item without metadata: clears dialog 3, leaves artist, album,
 * year and the Shoutcast field blank, keeps the title and description, then shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461349$18
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.endTrackInfoFetch();
		audio.scrollTrackInfoToTop();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio461349$18(Audio461349 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio461349 audio;
	final AudioItem item;
}
