package com.mivorio.dev704580.app868486;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio461568$18 implements Runnable {
	
	final Audio461568 outer;
	final AudioItem item;

	Audio461568$18(Audio461568 audio461568, AudioItem item) {
		this.outer = audio461568;
		this.item = item;
	}

	/**
	 * Used when no lookup result is available, so only the item's title and description are filled
	 * in.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.moveTrackInfoCacheToFront();
		outer.expireOlderTrackInfoCacheEntries();
		outer.trackInfoTitle = item.title;
		// Cleared so fields from a previously shown item do not carry over.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.loadTrackInfoImage();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
