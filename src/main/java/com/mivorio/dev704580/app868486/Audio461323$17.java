/*
 * Once track info arrives, removes dialog 3, rewrites audio prefs, fills the activity's trackInfo
 * fields from the item and result, prepares buy links, flashes the screen and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461323$17 implements TrackInfoCallback {
	@SuppressWarnings("hiding")
	final Audio461323	activity;
	final AudioItem		item;

	Audio461323$17(Audio461323 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);

		activity.rewriteAudioPrefs();

		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareBuyLinks();
		activity.trackInfoShowing = true;

		activity.showScreenFlash();
		activity.showDialog(2);
	}
}
