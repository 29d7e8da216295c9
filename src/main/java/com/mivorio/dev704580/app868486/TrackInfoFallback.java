/*
 * Shows the track info dialog for one item using only its title and description, with the other
 * tags cleared.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoFallback implements Runnable {
	final Audio461320 owner;
	final AudioItem item;

	TrackInfoFallback(final Audio461320 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		owner.removeDialog(3);

		owner.clearTrackInfoRequest();
		owner.prepareTrackInfoDialog();

		// The other tags are overwritten with empty strings so values from an earlier track are
		// not shown.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.applyTrackInfo();
		owner.trackInfoUpdated = true;

		// Show the track info dialog
		owner.showDialog(2);
	}
}
