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
	public final void onError(String message, int trackEndedState) {
		// Only states -3 and -1 keep the message in lastBadHtml; other error states are dropped.
		if (trackEndedState == -3 ||
			trackEndedState == -1)
			audio.lastBadHtml = message;
	}
};
