/*
 * Fills the owner's track-info fields from the item's own title and description, blanks the other
 * fields, and then swaps dialog 3 for dialog 2 when run.
 */
package com.mivorio.dev704580.app868486;

// For when no track info is available
final class ShowTrackInfoRunnable implements Runnable {
	final Audio461685 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio461685 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
