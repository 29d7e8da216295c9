package com.mivorio.dev704580.app868486;

final class Audio461678$16 implements com.mivorio.dev704580.app868486.StreamInfoTask.ResultListener {
	
	final Audio461678 audio;
	final AudioItem item;
	
	Audio461678$16(Audio461678 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Audio461678.access$2900(audio, item, streamInfo);
	}

	@Override
	public final void onStatus(String text, int id) {
		// Only ids -3 and -1 store the text as streamError. Other status updates are ignored.
		if(id == -3 || id == -1)
        { 
			audio.streamError = text;
        }
	}
}
