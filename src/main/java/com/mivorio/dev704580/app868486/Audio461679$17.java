/*
 * Metadata listener that closes dialog 3, fills the track-info fields from the item and the
 * fetched metadata, marks the info as requested, and opens dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461679$17 implements MetadataTask.Listener {
	final AudioItem item;

	final Audio461679 audio;

	Audio461679$17(Audio461679 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata trackInfo) {
		audio.removeDialog(3);
		audio.endTrackInfoFetch();
		audio.infoTitle = item.title;
		// A null result blanks artist, album and genre, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.getArtist();
			audio.infoAlbum = trackInfo.getAlbum();
			audio.infoGenre = trackInfo.getGenre();
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}

		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.bindTrackInfo();
		audio.trackInfoRequested = true;
		audio.scrollTrackInfoToTop();
		audio.showDialog(2);
	}
}
