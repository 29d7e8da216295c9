/*
 * A Runnable that shows one item's own title and description in the track-info dialog, with every
 * other field empty: it removes dialog 3, resets and prepares the track info, fills the fields,
 * and then shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class ShowItemInfoRunnable implements Runnable {
	final Audio461339 audio;
	final AudioItem item;
	
	ShowItemInfoRunnable(final Audio461339 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio461339.clearTrackInfo(audio);
		Audio461339.prepareTrackInfoDialog(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio461339.updateTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
