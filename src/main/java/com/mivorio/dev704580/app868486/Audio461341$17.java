/*
 * Callback bound to one activity and one audio item that fills the activity's track-info fields
 * and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev704580.app868486;

final class Audio461341$17 implements com.mivorio.dev704580.app868486.TrackInfoCallback {

	final com.mivorio.dev704580.app868486.Audio461341 activity;
	final com.mivorio.dev704580.app868486.AudioItem item;
	
	Audio461341$17(com.mivorio.dev704580.app868486.Audio461341 audio, com.mivorio.dev704580.app868486.AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(com.mivorio.dev704580.app868486.TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings. Title and description
		// always come from the item, and shoutcast is always cleared.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are all set before binding, so bindTrackInfo shows the new values.
		activity.bindTrackInfo();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoView();
		activity.showDialog(2);
	}
}
