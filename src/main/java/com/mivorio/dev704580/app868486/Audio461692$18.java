/*
 * Runnable that shows dialog 2 for item using only its title and description, clearing artist,
 * album, year and shoutcast; unlike the callback path, access$4700 runs before the fields are set.
 */
package com.mivorio.dev704580.app868486;

final class Audio461692$18 implements Runnable {
	final Audio461692 outer;
	final AudioItem item;

	Audio461692$18(final Audio461692 audio, final AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio461692.access$4500(outer);
		Audio461692.access$4700(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio461692.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
