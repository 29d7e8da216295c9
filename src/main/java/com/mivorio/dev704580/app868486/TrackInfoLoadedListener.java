package com.mivorio.dev704580.app868486;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio461319 audio;

	final AudioItem item;

	TrackInfoLoadedListener(Audio461319 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Dialog 3 is removed and the download is cancelled before dialog 2 is shown.
		audio.removeDialog(3);

		audio.cancelTrackInfoDownload();

		audio.infoTitle = item.title;

		if (result != null) {
			audio.infoArtist = result.artist;
			audio.infoAlbum = result.album;
			audio.infoGenre = result.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}

		audio.infoComment = "";

		audio.infoSource = item.source;

		audio.refreshTrackInfo();

		audio.showingTrackInfo = true;

		audio.updateInfoView();

		audio.showDialog(2);
	}

}
