/*
 * Shows track info for one item from its own title and description, with every metadata field
 * blank, then opens dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461581$18 implements Runnable {
	final Audio461581 outer;
	final AudioItem item;

	Audio461581$18(Audio461581 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.endTrackInfoFetch();
		outer.scrollTrackInfoToTop();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// All fields are set first so the bound view gets them.
		outer.bindTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
