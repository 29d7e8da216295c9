/*
 * Track-info callback for one item that removes dialog 3, fills the outer object's trackInfo
 * fields and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev704580.app868486;

final class Audio461692$17 implements TrackInfoCallback {
	final Audio461692 outer;
	final AudioItem item;

	Audio461692$17(final Audio461692 audio, final AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio461692.access$4500(outer);
		outer.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with empty artist, album and year; title and
		// description always come from the item and shoutcast is always empty.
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
		Audio461692.access$4300(outer);
		outer.showingTrackInfo = true;
		Audio461692.access$4700(outer);
		outer.showDialog(2);
	}
}
