package com.mivorio.dev704580.app868486;

/**
 * Fills the track info fields for one item and then shows dialog 2.
 */
final class Audio461346TrackInfoCallback
implements TrackInfoCallback {
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		Audio461346.resetTrackInfoViews(owner);

		// Title and description always come from the item; a null info only blanks artist, album
		// and year.
		owner.trackInfoTitle = item.title;
		
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;

		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio461346.applyTrackInfoToViews(owner);
		owner.showingTrackInfo = true;
		// The change notice goes out after the fields are filled and applied to the views.
		Audio461346.notifyTrackInfoChanged(owner);
		owner.showDialog(2);
	}

	
	Audio461346TrackInfoCallback(Audio461346 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	final Audio461346 owner;
	final AudioItem item;
}
