package com.mivorio.dev704580.app868486;

/**
 * Fills the track info fields for one item and then shows dialog 2.
 */
final class Audio461346TrackInfoCallback
implements TrackInfoCallback {
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);

		Audio461346.resetTrackInfoViews(this$0);

		// Title and description always come from the item; a null info only blanks artist, album
		// and year.
		this$0.trackInfoTitle = val$item.title;
		
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;

		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		Audio461346.applyTrackInfoToViews(this$0);
		this$0.showingTrackInfo = true;
		// The change notice goes out after the fields are filled and applied to the views.
		Audio461346.notifyTrackInfoChanged(this$0);
		this$0.showDialog(2);
	}

	
	Audio461346TrackInfoCallback(Audio461346 audio461346, AudioItem audioitem)
	{
		this$0 = audio461346;
		val$item = audioitem;
	}
	
	final Audio461346 this$0;
	final AudioItem val$item;
}
