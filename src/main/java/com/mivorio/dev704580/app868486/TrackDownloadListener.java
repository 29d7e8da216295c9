package com.mivorio.dev704580.app868486;

final class TrackDownloadListener implements MetadataTask.Listener {
	final Audio461319 audio;

	final AudioItem item;

	TrackDownloadListener(Audio461319 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onMetadataFailed(String url, int code) {
		// Only codes -3 and -1 record the url. Other codes are ignored.
		if ((code == MetadataTask.ERROR_HTTP_STATUS) || (code == MetadataTask.ERROR_NO_STATUS)) {
			audio.lastBadHtml = url;
		}
		// The dialog still opens, with empty stream info, as for a stream that gives none.
		audio.showTrackInfo(item, ShoutcastMetadata.empty());
	}
}
