/*
 * Fills the track info fields from the item and its loaded metadata, then binds them, scrolls to
 * the top and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461349$17
	implements MetadataTask.Listener
{

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata info)
	{
		audio.removeDialog(3);
		audio.endTrackInfoFetch();
		audio.trackInfoTitle = item.title;
		// Null metadata still overwrites all three fields with empty strings, so no values from an
		// earlier item remain.
		if ( info != null ) {
			audio.trackInfoArtist = info.getArtist();
			audio.trackInfoAlbum = info.getAlbum();
			audio.trackInfoYear = info.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfo();
		audio.showingTrackInfo = true;
		audio.scrollTrackInfoToTop();
		audio.showDialog(2);
	}

	Audio461349$17(Audio461349 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio461349 audio;
	final AudioItem item;
}
