/*
 * Fills the audio object's track info fields from the item and the returned TrackInfo, using empty
 * strings for artist, album and year when it is null. It then refreshes the views, marks the info
 * as showing, prepares the dialog and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461347$17 implements TrackInfoCallback {
	Audio461347$17(com.mivorio.dev704580.app868486.Audio461347 audio461347, AudioItem audioitem) {
		audio = audio461347;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	private final com.mivorio.dev704580.app868486.Audio461347 audio;
	private final AudioItem item;

}
