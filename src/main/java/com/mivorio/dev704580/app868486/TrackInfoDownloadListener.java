/*
 * Passes the result of a stream-info request to its owning activity: on success the stream info
 * goes to owner.handleStreamInfo together with the item that started the request, and on error the
 * response text is recorded only for two specific codes.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoDownloadListener
implements StreamInfoTask.ResultListener
{
    final Audio461325 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio461325 anOwner, AudioItem anItem)
    {
        owner = anOwner;
        item = anItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo aStreamInfo)
    {
        owner.handleStreamInfo(item, aStreamInfo);
    }

    @Override
    public final void onError(String res, int errorCode)
    {
        switch(errorCode)
        {
            case -3:
            case -1:
                // Keep the response text for these errors.
                owner.lastBadHtml = res;
                break;
        }
    }
}
