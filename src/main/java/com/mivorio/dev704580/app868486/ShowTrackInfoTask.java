/*
 * Runnable that clears the owner's earlier track-info dialogs, fills its track-info fields from
 * one AudioItem's title and description with the other fields blanked, and then shows the info
 * dialog.
 */
package com.mivorio.dev704580.app868486;

final class ShowTrackInfoTask implements Runnable {
	final Audio461328 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio461328 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}
		
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeTrackInfoDialog();
		owner.removeUnableToGetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.createTrackInfoDialogIfNeeded();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
