package com.mivorio.dev704580.app868486;

final class Audio461581$17 implements TrackInfoCallback {
	final Audio461581 outer;
	final AudioItem item;

	Audio461581$17(Audio461581 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Fields are refilled on every call. A null trackInfo yields empty strings, so no values
		// from an earlier item are shown. Shoutcast is always cleared.
		outer.removeDialog(3);
		Audio461581.access$4500(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio461581.access$4300(outer);
		outer.showingTrackInfo = true;
		Audio461581.access$4700(outer);
		outer.showDialog(2);
	}
}
