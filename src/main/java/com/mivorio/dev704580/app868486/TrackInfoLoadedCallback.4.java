package com.mivorio.dev704580.app868486;

final class TrackInfoLoadedCallback implements
		TrackInfoCallback {
			final Audio461320 owner;
			final AudioItem item;

			TrackInfoLoadedCallback(final Audio461320 owner,
					final AudioItem item) {
				this.owner=owner;
				this.item = item;
			}

			/**
			 * All owner fields are filled before applyTrackInfo so it sees this track's values.
			 * The dialog is prepared before it is shown.
			 */
			@Override
			public final void onTrackInfo(TrackInfo trackInfo) {
				// Close the loading dialog
				owner.removeDialog(3);

				owner.clearTrackInfoRequest();

				owner.trackInfoTitle = item.title;
				if (trackInfo != null) {
					// If any track details have been obtained, display them
					owner.trackInfoArtist = trackInfo.artist;
					owner.trackInfoAlbum = trackInfo.album;
					owner.trackInfoYear = trackInfo.year;
				} else {
					// Initialize tags to empty strings if none obtained to prevent
					// previous values being displayed.
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
				// Always cleared, because this path never supplies a shoutcast value.
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;

				owner.applyTrackInfo();
				owner.trackInfoUpdated = true;

				owner.prepareTrackInfoDialog();

				// Show the track info dialog
				owner.showDialog(2);
			}
}
