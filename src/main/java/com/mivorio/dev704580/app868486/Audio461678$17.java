/*
 * Handles loaded metadata for one item: closes dialog 3, ends the fetch, copies the title,
 * description and metadata into the audio screen, then shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461678$17 implements MetadataTask.Listener {
	
	final Audio461678 audio;
	final AudioItem item;
	
	Audio461678$17(Audio461678 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata trackInfo) {
		audio.removeDialog(3);

		audio.endTrackInfoFetch();
		audio.trackTitle = item.title;
		if(trackInfo != null) {
			audio.trackArtist = trackInfo.getArtist();
			audio.trackAlbum = trackInfo.getAlbum(); 
			audio.trackGenre = trackInfo.getGenre();
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = ""; 
			audio.trackGenre = "";
		}
		audio.streamTitle = "";
		audio.trackDescription = item.description; 
		audio.bindTrackInfo();
		audio.showingTrackInfo = true;
		audio.scrollTrackInfoToTop();
		audio.showDialog(2);
	}
}
