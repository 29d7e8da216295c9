package com.mivorio.dev704580.app868486;

/**
 * Fills outer's track-info fields from fetched metadata, using the item's own title and
 * description, then shows dialog 2.
 */
final class TrackInfoCallbackListener implements MetadataTask.Listener {
	
	final Audio461574 outer;
	final AudioItem audioItem;
	
	TrackInfoCallbackListener(Audio461574 outer, AudioItem _audioItem) {
		this.outer = outer;
		audioItem = _audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata info) {
		outer.removeDialog(3);
		outer.stopFetchingTrackInfo();
		
		// show track info:
		outer.infoTitle = audioItem.title;
		
		// A null result blanks artist, album and genre, so values from an earlier track are not
		// shown.
		if (info != null) {
			outer.infoArtist = info.getArtist();
			outer.infoAlbum = info.getAlbum();
			outer.infoGenre = info.getGenre();
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		
		outer.infoComment = "";

		outer.infoDescription = audioItem.description;
		
		outer.updateTrackInfoText();
		
		outer.showingTrackInfo = true;
		outer.invalidateTrackInfo();

		outer.showDialog(2);
	}
}
