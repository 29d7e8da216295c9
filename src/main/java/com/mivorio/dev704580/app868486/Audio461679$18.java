/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * with every other info field blanked.
 */
package com.mivorio.dev704580.app868486;

final class Audio461679$18 implements Runnable {
	final AudioItem item;

	final Audio461679 audio;

	Audio461679$18(Audio461679 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endTrackInfoFetch();
		audio.scrollTrackInfoToTop();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.bindTrackInfo();
		audio.trackInfoRequested = true;
		audio.showDialog(2);
	}
}
