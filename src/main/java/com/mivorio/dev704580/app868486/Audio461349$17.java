package com.mivorio.dev704580.app868486;

/**
 * Fills the track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio461349$17
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio461349.access$4500(audio);
		audio.trackInfoTitle = item.title;
		// Without info the fields are blanked so values from an earlier track are not shown.
		if ( info != null ) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared here, even when info is present.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio461349.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio461349.access$4700(audio);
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
