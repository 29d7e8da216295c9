/*
 * A listener that forwards a stream-info result, together with its item, to the owner's
 * onTrackInfoReady.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	final Audio461573 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio461573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo s) {
		Audio461573.onTrackInfoReady(owner, item, s);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the html in lastBadHtml; other errors are dropped here.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}

}
