/*
 * Listener bound to one activity and one audio item. A stream-info result goes to the activity's
 * loadTrackInfo with that item.
 */
package com.mivorio.dev704580.app868486;

final class Audio461341$16 implements com.mivorio.dev704580.app868486.StreamInfoTask.ResultListener {

	final com.mivorio.dev704580.app868486.Audio461341 activity;
	final com.mivorio.dev704580.app868486.AudioItem item;
	
	Audio461341$16(com.mivorio.dev704580.app868486.Audio461341 audio, com.mivorio.dev704580.app868486.AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(com.mivorio.dev704580.app868486.StreamInfo streaminfo) {
		activity.loadTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep their message in lastHtml; other codes are ignored.
		if (i == -3 || i == -1)
			activity.lastHtml = s;
	}
}
