package com.mivorio.dev704580.app868486;

final class Audio461342$16 implements MetadataTask.Listener {
	final Audio461342 activity;
	final AudioItem item;
	
	Audio461342$16(Audio461342 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata info) {
		activity.loadTrackInfo(item, info);
	}

	@Override
	public final void onMetadataFailed(String errorResult, int httpResponse) {
		// Only these two codes store errorResult in lastHtml.
		if (httpResponse == -3 || httpResponse == -1) {
			// Keep the error result for these failure codes
			activity.lastHtml = errorResult;
		}
		onMetadataLoaded(ShoutcastMetadata.empty());
	}
}
