/*
 * Fills the activity's track-info fields from the item and the looked-up metadata, then removes
 * dialog 3, refreshes the status and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio461335 activity;
	final AudioItem item;

	TrackInfoReadyCallback(Audio461335 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.setIcyDataChangedListener();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.hideMediaControlsOnNextPlay();
		activity.showingTrackInfo = true;
		activity.refreshStatus();
		activity.showDialog(2);
	}
}
