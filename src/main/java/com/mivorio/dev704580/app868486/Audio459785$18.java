/*
 * Used when no track info is available: it fills the fields from the item alone and leaves the
 * rest blank. Unlike the listener, it starts the fetch before the fields are set.
 */
package com.mivorio.dev704580.app868486;

final class Audio459785$18 implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.updateTrackInfo();
		outer.startTrackInfoFetch();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoExtra = "";
		outer.infoLocation = item.location;
		outer.setActiveTrackText();
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}


	Audio459785$18(final Audio459785 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio459785  outer;
	private final AudioItem item;
}
