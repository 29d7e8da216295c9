/*
 * A Runnable that removes dialog 3, then fills the owner's track-info fields from the item's title
 * and description with the other fields blanked, refreshes the view and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class ShowBlankTrackInfo implements Runnable {
	
	final Audio461573 owner;
	final AudioItem item;
	
	ShowBlankTrackInfo(Audio461573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio461573.resetTrackInfo(owner);
		Audio461573.prepareTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio461573.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
