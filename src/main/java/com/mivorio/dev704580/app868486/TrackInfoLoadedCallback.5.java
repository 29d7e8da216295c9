package com.mivorio.dev704580.app868486;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio461328 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio461328 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.removeTrackInfoDialog();
		// On null info the fields are blanked so the dialog never shows the previous track's
		// values.
		owner.trackInfoTitle = item.c;
		if (info != null) {
			owner.trackInfoArtist = info.c;
			owner.trackInfoAlbum = info.d;
			owner.trackInfoYear = info.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		// The fields are filled before the dialog is created and shown, so it opens with this
		// track's data.
		owner.createTrackInfoDialogIfNeeded();
		owner.showingTrackInfo = true;
		owner.removeUnableToGetTrackInfoDialog();
		owner.showDialog(2);
	}

}
