/*
 * Result listener bound to an activity and an item: a stream-info result is shown as track info,
 * and for error types -3 or -1 the message is kept in lastHtml.
 */
package com.mivorio.dev704580.app868486;

final class Audio461323$16 implements StreamInfoTask.ResultListener {
	@SuppressWarnings("hiding")
	final Audio461323			activity;
	final AudioItem				item;

	Audio461323$16(Audio461323 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// interface StreamInfoTask.ResultListener
	@Override
	public final void onResult(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorMsg, int errorType) {
		if (errorType == -3 || errorType == -1)
			activity.lastHtml = errorMsg;
	}
}
