/*
 * When track info arrives, it fills the outer object's info fields from the result, or with empty
 * strings when the result is null. It then swaps dialog 3 for dialog 2 and starts another fetch.
 */
package com.mivorio.dev704580.app868486;

final class Audio459785$17 implements TrackInfoListener {

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		outer.updateTrackInfo();
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoExtra = "";
		outer.infoLocation = item.location;
		outer.setActiveTrackText();
		outer.hasTrackInfo = true;
		// The fetch starts only after hasTrackInfo is set and the fields are filled.
		outer.startTrackInfoFetch();
		outer.showDialog(2);
	}

	Audio459785$17(Audio459785 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio459785  outer;
	private final AudioItem item;
}
