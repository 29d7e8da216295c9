/*
 * Stream-info callback for one item: it passes a result to Audio459780.showTrackInfo, and for
 * error -3 or -1 it stores the HTML in owner.lastBadHtml.
 */
package com.mivorio.dev704580.app868486;

final class Audio459780$16 implements StreamInfoTask.ResultListener
{
	final Audio459780 owner;
	final AudioItem item;

	Audio459780$16(Audio459780 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		Audio459780.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String html, int error)
	{
		if (error == -3 ||
			error == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
