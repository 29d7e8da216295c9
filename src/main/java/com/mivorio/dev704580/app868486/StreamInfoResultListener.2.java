package com.mivorio.dev704580.app868486;

/**
 * Hands a stream-info result to outer, tagged with the AudioItem it was requested for.
 */
final class StreamInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio461574 outer;
	final AudioItem audioItem;
	
	StreamInfoResultListener(Audio461574 audio461574, AudioItem _audioItem) {
		this.outer = audio461574;
		this.audioItem = _audioItem;
	}

	@Override
	public final void onResult(StreamInfo info) {
		outer.handleStreamInfo(audioItem, info);
	}
	
	@Override
	public final void onError(String errMsg, int taskType) {
		// keep the error message for these task types
		if (taskType == -3 || taskType == -1) {
			outer.streamInfoError = errMsg;
		}
	}
}
