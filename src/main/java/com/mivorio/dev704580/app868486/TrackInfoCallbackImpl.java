/*
 * A callback that removes dialog 3, then fills the owner's track-info fields from the item's title
 * and description plus the result's artist, album and year, and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	
	final Audio461573 owner;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audio461573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo value) {
		owner.removeDialog(3);
		Audio461573.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings, matching
		// ShowBlankTrackInfo.
		if (value != null) {
			owner.trackInfoArtist = value.artist;
			owner.trackInfoAlbum = value.album;
			owner.trackInfoYear = value.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio461573.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		Audio461573.prepareTrackInfo(owner);
		owner.showDialog(2);
	}
	
}
