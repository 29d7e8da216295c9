/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking every metadata
 * field. It calls prepareTrackInfoDialog before the fields are set, unlike the metadata listener.
 */
package com.mivorio.dev704580.app868486;

final class Audio461342$18 implements Runnable {
	final Audio461342 activity;
	final AudioItem item;

	Audio461342$18(final Audio461342 audio, final AudioItem audioitem) {
		this.activity = audio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
