/*
 * When track info arrives, fills the activity's track-info fields, taking artist, album and year
 * from it, then refreshes the views and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev704580.app868486;

final class Audio461346TrackInfoCallback
implements TrackInfoCallback {
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);

		Audio461346.resetTrackInfoViews(activity);

		activity.trackInfoTitle = item.title;
		
		// A null info still opens the dialog with those three fields blank; title and description
		// always come from the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;

		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio461346.applyTrackInfoToViews(activity);
		activity.showingTrackInfo = true;
		Audio461346.notifyTrackInfoChanged(activity);
		activity.showDialog(2);
	}

	
	Audio461346TrackInfoCallback(Audio461346 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	final Audio461346 activity;
	final AudioItem item;
}
