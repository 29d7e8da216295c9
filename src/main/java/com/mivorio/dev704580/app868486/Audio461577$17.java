/*
 * When metadata arrives, removes dialog 3 and resets the audio's track state. It then sets url and
 * duration from the item, and artist, album and genre from the metadata, or empty strings if the
 * metadata is null. Finally it refreshes the views and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

// anonymous class implementing MetadataTask.Listener
final class Audio461577$17 implements MetadataTask.Listener {
	final Audio461577 audio;
	final AudioItem item;

	Audio461577$17(Audio461577 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata trackInfo) {
		audio.removeDialog(3);
		Audio461577.resetTrackState(audio);
		audio.url = item.url;
		if(trackInfo != null) {
			audio.artist = trackInfo.getArtist();
			audio.album = trackInfo.getAlbum();
			audio.genre = trackInfo.getGenre();
		} else {
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		audio.comment = "";
		audio.duration = item.duration;
		Audio461577.updateTrackView(audio);

		audio.showInfo = true;
		Audio461577.refreshTrackDisplay(audio);
		audio.showDialog(2);
	}
}
