/*
 * Shows the same track-info dialog as TrackInfoReadyCallback, but only with the item's title and
 * description, blanking the metadata fields; here refreshStatus runs before the fields are set.
 */
package com.mivorio.dev704580.app868486;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio461335 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio461335 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.setIcyDataChangedListener();
		activity.refreshStatus();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.hideMediaControlsOnNextPlay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
