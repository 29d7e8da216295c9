/*
 * A load-result listener that passes fetched Shoutcast track info, with the item it was requested
 * for, to the Audio461569 instance. On error codes -3 or -1 it keeps the returned text in
 * lastBadHtml.
 */
package com.mivorio.dev704580.app868486;

final class Audio461569$16
	implements LoadTask.ResultListener
{
	final Audio461569 activity;
	final AudioItem item;

	Audio461569$16(Audio461569 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult loadResult)
	{
		activity.handleShoutcastTrackInfoResult(item, loadResult);
	}

	@Override
	public final void onError(String str, int responseCode)
	{
		if (responseCode == -3 ||
			responseCode == -1)
		{
			activity.lastBadHtml = str;
		}
	}
}
