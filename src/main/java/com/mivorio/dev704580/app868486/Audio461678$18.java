package com.mivorio.dev704580.app868486;

/**
 * Shows track info with no metadata: closes dialog 3, clears artist, album, genre and stream
 * title, copies the item's title and description, then shows dialog 2.
 */
final class Audio461678$18 implements Runnable {
	
	final Audio461678 audio;
	final AudioItem item;
	
	Audio461678$18(Audio461678 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endTrackInfoFetch();
		audio.scrollTrackInfoToTop();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = ""; 
		audio.trackGenre = "";
		audio.streamTitle = "";
		audio.trackDescription = item.description; 
		audio.bindTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
