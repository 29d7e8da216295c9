/*
 * On success, passes the stream info for the stored item to fetchTrackInfo; on error codes -3 or
 * -1, keeps the message in lastBadHtml.
 */
package com.mivorio.dev704580.app868486;

final class Audio461347$16
		implements StreamInfoTask.ResultListener
{
	final AudioItem item;

	Audio461347$16(Audio461347 audio461347, AudioItem audioitem)
	{
		audio = audio461347;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		audio.fetchTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}

	final Audio461347 audio;
}
