/*
 * Fills the track info fields from fetched info, using empty strings when the info is null, and
 * takes title and description from the item. It removes dialog 3, builds the dialog, clears the
 * old result and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	/** Field <code>audio</code>. */
	final Audio459401 audio;

	/** Field <code>item</code>. */
	final AudioItem item;

	TrackInfoDialogCallback(final Audio459401 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.loadTrackInfoPreferences();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.buildTrackInfoDialog();
		audio.showingTrackInfo = true;
		// Here the old result is cleared after the dialog is built, while EmptyTrackInfoRunnable
		// clears it before.
		audio.clearOldTrackInfoResult();
		audio.showDialog(2);
	}
}
