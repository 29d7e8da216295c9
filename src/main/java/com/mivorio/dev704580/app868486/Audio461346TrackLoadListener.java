/*
 * Passes a successful result to Audio461346.showTrackInfo for the bound item; on error it only
 * records the HTML.
 */
package com.mivorio.dev704580.app868486;

final class Audio461346TrackLoadListener
implements StreamInfoTask.ResultListener {
	@Override
	public final void onResult(StreamInfo info) {
		Audio461346.showTrackInfo(activity, item, info);
	}

	@Override
	public final void onError(String html, int errorType) {
			// Any other error type leaves lastBadHtml unchanged.
			if ((errorType == -3) ||
				(errorType == -1)) {
				
				activity.lastBadHtml = html;
			}
	}
	
	Audio461346TrackLoadListener(Audio461346 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	final Audio461346 activity;
	final AudioItem item;
}
