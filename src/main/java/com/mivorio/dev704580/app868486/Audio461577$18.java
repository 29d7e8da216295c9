/*
 * Does the same display update as the metadata listener, with no metadata: artist, album, genre
 * and comment become empty, and only url and duration come from the item.
 */
package com.mivorio.dev704580.app868486;

// anonymous class implementing java.lang.Runnable
final class Audio461577$18 implements Runnable {
	final Audio461577 audio;
	final AudioItem item;

	Audio461577$18(Audio461577 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio461577.resetTrackState(audio);
		// Unlike the metadata listener, this refreshes the display before the new fields and
		// showInfo are assigned.
		Audio461577.refreshTrackDisplay(audio);
		audio.url = item.url;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.comment = "";
		audio.duration = item.duration;
		Audio461577.updateTrackView(audio);

		audio.showInfo = true;
		audio.showDialog(2);
	}
}
