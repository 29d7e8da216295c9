/*
 * Resets the track info fields of an Audio461319 to one AudioItem's title and description,
 * clearing the other fields. It first removes dialog 3 and cancels any pending track info
 * download, then shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackResetRunnable implements Runnable {

	final Audio461319 audio;

	final AudioItem item;

	TrackResetRunnable(Audio461319 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.cancelTrackInfoDownload();
		audio.refreshTrackInfo();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfo();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
