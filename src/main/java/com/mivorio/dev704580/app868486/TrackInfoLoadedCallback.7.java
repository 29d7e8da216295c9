/*
 * Fills the owner's track-info fields from the item and any fetched TrackInfo, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio461685 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio461685 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		// A null TrackInfo still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are set, unlike in ShowTrackInfoRunnable.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
