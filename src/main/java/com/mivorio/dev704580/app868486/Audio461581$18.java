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
		Audio461581.access$4500(outer);
		Audio461581.access$4700(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio461581.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
