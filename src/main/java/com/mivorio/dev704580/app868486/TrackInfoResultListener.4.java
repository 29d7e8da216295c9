package com.mivorio.dev704580.app868486;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio461328 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio461328 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		owner.onStreamInfo(item, info);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only codes -3 and -1 keep the html on owner; other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = badHtml;
		}
	}

}
