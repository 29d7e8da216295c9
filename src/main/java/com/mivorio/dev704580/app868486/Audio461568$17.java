package com.mivorio.dev704580.app868486;

/** Shows the track info dialog once the track info has been loaded. */
final class Audio461568$17 implements TrackInfoCallback {
	
	final Audio461568 outer;
	final AudioItem item;

	Audio461568$17(Audio461568 audio461568, AudioItem item) {
		this.outer= audio461568;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.moveTrackInfoCacheToFront();
		outer.trackInfoTitle = item.title;
		// A null result blanks the artist, album and year so values from an earlier item are not
		// shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, since these values come from the track info lookup only.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.loadTrackInfoImage();
		outer.showingTrackInfo = true;
		outer.expireOlderTrackInfoCacheEntries();
		// All fields are assigned before showDialog(2) is called.
		outer.showDialog(2);
	}
}
