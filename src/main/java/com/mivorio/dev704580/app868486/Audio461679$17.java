package com.mivorio.dev704580.app868486;

final class Audio461679$17 implements TrackInfoCallback {
	final AudioItem item;

	final Audio461679 audio;

	Audio461679$17(Audio461679 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio461679.access$4500(audio);
		audio.infoTitle = item.title;
		// When trackInfo is null, artist, album and genre are set to empty strings. The comment
		// field is always cleared.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}

		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio461679.access$4300(audio);
		audio.trackInfoRequested = true;
		Audio461679.access$4700(audio);
		audio.showDialog(2);
	}
}
