/*
 * Relays a StreamInfoTask result for item to audio.handleStreamInfo. On error, only codes -1 and
 * -3 keep the returned html in audio.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio459400 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio459400 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		audio.handleStreamInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
			case -1:
			case -3:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
