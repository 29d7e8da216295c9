package com.mivorio.dev704580.app868486;

final class Audio461679$16 implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Audio461679 audio;

	Audio461679$16(Audio461679 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		Audio461679.access$2900(audio, item, streamInfo);
	}

	@Override
	public final void onError(String s, int error) {
		// Only error codes -3 and -1 store the message in streamError; other errors are dropped.
		if (error == -3 || error == -1) {
			audio.streamError = s;
		}
	}
}
