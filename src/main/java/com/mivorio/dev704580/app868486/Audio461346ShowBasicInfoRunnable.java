/*
 * Shows the item's own title and description as track info, blanking artist, album, year and
 * shoutcast, then applies them to the views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461346ShowBasicInfoRunnable
implements Runnable {
	@Override
	public void run() {
		activity.removeDialog(3);
		
		Audio461346.resetTrackInfoViews(activity);
		Audio461346.notifyTrackInfoChanged(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio461346.applyTrackInfoToViews(activity);

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	Audio461346ShowBasicInfoRunnable(Audio461346 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	final Audio461346 activity;
	final AudioItem item;
}
