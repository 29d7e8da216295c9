package com.mivorio.dev704580.app868486;

final class Audio461678$17 implements TrackInfoCallback {
	
	final Audio461678 audio;
	final AudioItem item;
	
	Audio461678$17(Audio461678 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		Audio461678.access$4500(audio);
		audio.trackTitle = item.title;
		// A null trackInfo blanks artist, album and genre, so values from the previous track don't
		// carry over.
		if(trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album; 
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = ""; 
			audio.trackGenre = "";
		}
		audio.streamTitle = "";
		audio.trackDescription = item.description; 
		Audio461678.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio461678.access$4700(audio);
		audio.showDialog(2);
	}
}
