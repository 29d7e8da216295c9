package com.mivorio.dev704580.app868486;

final class Audio461691$16 implements StreamInfoTask.ResultListener {
    final Audio461691 audio;
    final AudioItem item;

    Audio461691$16(Audio461691 audio, AudioItem item) { this.audio = audio; this.item = item; }

	@Override
	public final void onResult(StreamInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other error codes are dropped.
		if (errorCode == -3 ||
			errorCode == -1)
			audio.lastBadHtml = message;
	}
};
