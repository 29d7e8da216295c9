/*
 * Runnable bound to one activity and one item that shows the track-info dialog without fetched
 * data. Only the item's title and description are filled in, and every other field is set to
 * empty.
 */
package com.mivorio.dev704580.app868486;

final class Audio461341$18 implements Runnable {

	final com.mivorio.dev704580.app868486.Audio461341 activity;
	final com.mivorio.dev704580.app868486.AudioItem item;
	
	Audio461341$18(com.mivorio.dev704580.app868486.Audio461341 audio, com.mivorio.dev704580.app868486.AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		// Unlike the TrackInfoCallback path, the view is reset here before the fields are set and
		// bound.
		activity.resetTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
