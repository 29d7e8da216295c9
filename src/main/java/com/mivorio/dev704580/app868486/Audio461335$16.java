/*
 * Forwards stream-info results for one AudioItem to the activity; errors with code -3 or -1 keep
 * the returned HTML in the activity's lastBadHtml field.
 */
package com.mivorio.dev704580.app868486;

final class StreamInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio461335 activity;
	final AudioItem item;
	
	StreamInfoResultListener(Audio461335 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		activity.setIcyInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int error) {
		if (error == -3 || error == -1) {
			activity.lastBadHtml = html;
		}
	}
}
