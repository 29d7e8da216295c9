package com.mivorio.dev704580.app868486;

/**
 * Like Audio461678$17 but without metadata: artist, album and genre are always set to empty
 * strings.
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
		Audio461678.access$4500(audio);
		Audio461678.access$4700(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = ""; 
		audio.trackGenre = "";
		audio.streamTitle = "";
		audio.trackDescription = item.description; 
		Audio461678.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
