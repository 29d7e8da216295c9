package com.mivorio.dev704580.app868486;

/**
 * Closes dialog 3 and shows dialog 2 with the track info.
 */
final class Audio461341$17 implements com.mivorio.dev704580.app868486.TrackInfoCallback {

	final com.mivorio.dev704580.app868486.Audio461341 this$0;
	final com.mivorio.dev704580.app868486.AudioItem val$item;
	
	Audio461341$17(com.mivorio.dev704580.app868486.Audio461341 audio, com.mivorio.dev704580.app868486.AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(com.mivorio.dev704580.app868486.TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the item's title and description, with blank artist, album and
		// year.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.bindTrackInfo();
		this$0.showingTrackInfo = true;
		// Resetting here comes after binding, which is the reverse of the order used by the
		// no-info path.
		this$0.resetTrackInfoView();
		this$0.showDialog(2);
	}
}
