package com.mivorio.dev704580.app868486;

/**
 * Shows only the item's own title and description, with every other info field blank.
 */
final class Audio461346ShowBasicInfoRunnable
implements Runnable {
	@Override
	public void run() {
		this$0.removeDialog(3);
		
		Audio461346.resetTrackInfoViews(this$0);
		// Here the change notice goes out before the fields are filled.
		Audio461346.notifyTrackInfoChanged(this$0);

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio461346.applyTrackInfoToViews(this$0);

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
	Audio461346ShowBasicInfoRunnable(Audio461346 audio461346, AudioItem audioitem)
	{
		this$0 = audio461346;
		val$item = audioitem;
	}
	final Audio461346 this$0;
	final AudioItem val$item;
}
