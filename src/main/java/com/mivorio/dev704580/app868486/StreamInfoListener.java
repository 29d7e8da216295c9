/*
 * Receives the outcome of a StreamInfoTask for one item. A result goes straight to
 * Audio461339.showTrackInfo; an error only updates lastBadHtml, and other reason codes are
 * ignored.
 */
package com.mivorio.dev704580.app868486;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio461339 audio;
	final AudioItem item;
	
	StreamInfoListener(final Audio461339 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo trackInfo) { Audio461339.showTrackInfo(audio, item, trackInfo); }
	
	@Override
	public final void onError(final String html, final int errorReason) { 
		// keep the HTML for error codes -3 and -1
		if (errorReason == -3 ||
			errorReason == -1) {
			audio.lastBadHtml = html;
		}
	}
}
