package com.mivorio.dev704580.app868486;

/**
 * Shows dialog 2 with only the item's title and description. Here resetTrackInfoView runs before
 * binding, not after.
 */
final class Audio461341$18 implements Runnable {

	final com.mivorio.dev704580.app868486.Audio461341 this$0;
	final com.mivorio.dev704580.app868486.AudioItem val$item;
	
	Audio461341$18(com.mivorio.dev704580.app868486.Audio461341 audio, com.mivorio.dev704580.app868486.AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.resetTrackInfoView();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.bindTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
