/*
 * Passes loaded stream info for the item to the owner's showTrackInfo, and records the URL of
 * requests that end in certain status codes.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoResultListener implements StreamInfoLoader.ResultListener {
	final Audio461685 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio461685 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onStatus(String url, int statusCode) {
		// Only codes -3 and -1 store the URL in lastFailedUrl; other codes are ignored.
		if (statusCode == -3
				|| statusCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
