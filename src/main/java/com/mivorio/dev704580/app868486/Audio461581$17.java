/*
 * Fills the outer activity's track-info fields from fetched metadata for one item, closes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461581$17 implements MetadataTask.Listener {
	final Audio461581 outer;
	final AudioItem item;

	Audio461581$17(Audio461581 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata trackInfo) {
		outer.removeDialog(3);
		outer.endTrackInfoFetch();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty; title and description always come
		// from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.getArtist();
			outer.trackInfoAlbum = trackInfo.getAlbum();
			outer.trackInfoYear = trackInfo.getYear();
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Runs after all fields are set so the bound view gets these values.
		outer.bindTrackInfo();
		outer.showingTrackInfo = true;
		outer.scrollTrackInfoToTop();
		outer.showDialog(2);
	}
}
