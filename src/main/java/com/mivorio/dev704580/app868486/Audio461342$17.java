/*
 * Metadata listener that closes dialog 3, resets the activity's track-info fields and fills them
 * from the item and the metadata, then shows dialog 2. When the metadata is null, artist, album
 * and year are blank.
 */
package com.mivorio.dev704580.app868486;

final class Audio461342$17 implements MetadataTask.Listener {
	final Audio461342 activity;

	final AudioItem item;

	Audio461342$17(Audio461342 audio, AudioItem audioitem) {
		this.activity = audio;
		this.item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata tinfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = this.item.title;
		if (tinfo != null) {
			activity.trackInfoArtist = tinfo.getArtist();
			activity.trackInfoAlbum = tinfo.getAlbum();
			activity.trackInfoYear = tinfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
