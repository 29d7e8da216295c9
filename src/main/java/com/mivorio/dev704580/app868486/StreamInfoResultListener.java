/*
 * Passes the stream info result for one audio item back to its owner, and stores some errors on
 * the owner.
 */
package com.mivorio.dev704580.app868486;

final class StreamInfoResultListener implements StreamInfoRequest.ResultListener {
	final Audio461320 owner;
	final AudioItem item;

	StreamInfoResultListener(final Audio461320 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		owner.handleStreamResult(item, result);
	}

	@Override
	public final void onError(String errorString, int status) {
		// Only status -3 or -1 sets streamError; any other status leaves it as it was.
		if (status == -3) {
			owner.streamError = errorString;
		} else if (status == -1) {
			owner.streamError = errorString;
		}
	}

}
