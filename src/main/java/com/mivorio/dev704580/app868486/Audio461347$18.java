/*
 * Shows track info built from only the item's title and description, leaving artist, album, year
 * and shoutcast empty. Unlike the TrackInfo callback, it calls prepareTrackInfoDialog before the
 * fields are filled, and then shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461347$18 implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio461347$18(com.mivorio.dev704580.app868486.Audio461347 audio461347, AudioItem audioitem) {
		audio = audio461347;
		item = audioitem;
	}

	private final com.mivorio.dev704580.app868486.Audio461347 audio;
	private final AudioItem item;

}
