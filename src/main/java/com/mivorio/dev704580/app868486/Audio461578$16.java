/*
 * Listener for a stream-info request about one audio item: a result is handed to the activity's
 * showTrackInfo, and a failure may keep the returned HTML.
 */
package com.mivorio.dev704580.app868486;

final class Audio461578$16
implements StreamInfoTask.ResultListener
{
    final Audio461578 outer;
    final AudioItem item;

    Audio461578$16(Audio461578 audio, AudioItem item)
    {
      outer = audio;
     this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int statusCode)
    {
        // Only status codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
        if ((statusCode == -3) || (statusCode == -1))
    	{
        outer.lastBadHtml = html;
    	}
    }
}
