/*
 * Passes stream info for one item back to the Audio461348 activity, keeping error text only for
 * codes -3 and -1.
 */
package com.mivorio.dev704580.app868486;

/*package*/ final class Audio461348$16 implements StreamInfoFetcher.ResultListener
{
	final Audio461348 activity;
	final AudioItem item;

	Audio461348$16(Audio461348 audio461348, AudioItem audioitem)
	{
		activity = audio461348;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamInfo streaminfo)
	{
		 Audio461348.onLoaded(activity, item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Any other error code is dropped without effect.
		if (i == -3 || i == -1)
		{
			activity.lastBadHtml = s;
		}
	}
}
