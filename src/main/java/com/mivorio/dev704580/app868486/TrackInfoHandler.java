/*
 * A callback that fills Audio461339's track-info fields for one item and shows dialog 2 after
 * removing dialog 3. The title and description always come from the item, and only the artist,
 * album and year come from the TrackInfo.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoHandler implements TrackInfoCallback {
	final Audio461339 audio;
	final AudioItem item;
	
	TrackInfoHandler(final Audio461339 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		
		Audio461339.clearTrackInfo(audio);

		audio.trackInfoTitle = item.title;
		
		// A null TrackInfo leaves artist, album and year as empty strings rather than null, so the
		// dialog still shows the item's title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio461339.updateTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio461339.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
