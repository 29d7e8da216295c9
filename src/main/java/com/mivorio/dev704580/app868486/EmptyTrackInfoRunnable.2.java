/*
 * Shows the track info dialog with just the item's title and description: it removes dialog 3,
 * clears any earlier result, blanks artist, album, year and shoutcast, then builds the dialog and
 * shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class EmptyTrackInfoRunnable implements Runnable {
	/** Field <code>audio</code>. */
	final Audio459401 audio;
	final AudioItem item;

	EmptyTrackInfoRunnable(final Audio459401 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.loadTrackInfoPreferences();
		audio.clearOldTrackInfoResult();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.buildTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
