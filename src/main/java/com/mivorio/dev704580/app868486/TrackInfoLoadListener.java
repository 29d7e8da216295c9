package com.mivorio.dev704580.app868486;

/**
 * Forwards a stream-info fetch result for one item to its Audio459401.
 */
final class TrackInfoLoadListener implements StreamInfoFetcher.ResultListener {
	/** Field <code>audio</code>. */
	final Audio459401 audio;

	/** Field <code>item</code>. */
	final AudioItem item;

	/**
	 * Creates a new TrackInfoLoadListener instance.
	 */
	TrackInfoLoadListener(final Audio459401 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String description, int id) {
		// only these error codes keep their description
		switch (id) {
		case -3:
		case -1:
			// Other ids are ignored, so lastBadHtml keeps its previous value.
			audio.lastBadHtml = description;
		}
	}
}
