package com.mivorio.dev704580.app868486;

/**
 * Shows track info with only the item's title and description. All fetched fields are left empty.
 */
final class TrackInfoRunnable implements Runnable {
	
	final Audio461574 outer;
	final AudioItem audioItem;

	TrackInfoRunnable(Audio461574 audio461574, AudioItem _audioItem) {
		outer = audio461574;
		audioItem = _audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopFetchingTrackInfo();
		// Here invalidation happens before the fields are filled. TrackInfoCallbackListener does
		// it after.
		outer.invalidateTrackInfo();
		
		// show track info:
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = audioItem.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
