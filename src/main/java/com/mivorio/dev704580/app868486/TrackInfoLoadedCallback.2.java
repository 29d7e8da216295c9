/*
 * Receives a TrackInfo result for item and shows it on audio. Dialog 3 is removed, title and
 * description come from item, and artist, album and year come from info; dialog 2 is shown once
 * the fields are set.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio459400 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio459400 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearScreenshotMessages();

		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// no track info: blank the fields
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setMusicPlaybackLabels();

		audio.showingTrackInfo = true;
		// Unlike EmptyTrackInfoRunnable, the dialog is prepared after the fields are filled.
		audio.prepareTrackInfoDialog();

		audio.showDialog(2);
	}

}
