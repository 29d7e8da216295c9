package com.mivorio.dev704580.app868486;

/** Receives the result of looking up stream info for an audio item. */
final class Audio461568$16 implements Downloader.ResultListener {
	
	/** The enclosing activity. */
	final Audio461568 outer;
	
	/** The audio item being looked up. */
	final AudioItem item;

	Audio461568$16(Audio461568 audio461568, AudioItem item) {
		this.outer = audio461568;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		outer.getStreamInfo(item, streamInfo);
	}

	/**
	 * Other error types leave lastBadHtml holding whatever value it had before.
	 */
	@Override
	public final void onFailure(String dataSource, int errorType) {
		// keep the data source only for error types -3 and -1
		if (errorType == -3 || errorType == -1) {
			outer.lastBadHtml = dataSource;
		}
	}
}
