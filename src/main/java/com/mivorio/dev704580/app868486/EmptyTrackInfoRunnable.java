/*
 * Fills the track-info fields on audio from item alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2; as a Runnable it can be posted to run
 * later.
 */
package com.mivorio.dev704580.app868486;

final class EmptyTrackInfoRunnable implements Runnable {

	final Audio459400 audio;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio459400 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearScreenshotMessages();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setMusicPlaybackLabels();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
