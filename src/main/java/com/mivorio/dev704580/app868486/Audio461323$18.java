/*
 * Shows the track-info dialog without looked-up details: as in the TrackInfoCallback path it
 * removes dialog 3 and takes title and description from the item, but artist, album, year and
 * shoutcast are always empty.
 */
package com.mivorio.dev704580.app868486;

final class Audio461323$18 implements Runnable {
	@SuppressWarnings("hiding")
	final Audio461323	activity;
	final AudioItem		item;

	Audio461323$18(Audio461323 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.rewriteAudioPrefs();
		activity.showScreenFlash();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareBuyLinks();
		activity.trackInfoShowing = true;

		activity.showDialog(2);
	}
}
