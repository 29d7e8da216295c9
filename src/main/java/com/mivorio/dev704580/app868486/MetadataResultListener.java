/*
 * Passes the outcome of a StreamInfoTask back to the Audio459404 instance: a result goes to
 * onMetadataLoaded together with the item it was asked for, and only certain errors keep their
 * text in lastBadHtml.
 */
package com.mivorio.dev704580.app868486;

final class MetadataResultListener implements StreamInfoTask.ResultListener {

    final Audio459404 activity;

    final AudioItem item;

    MetadataResultListener(Audio459404 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info)
    {
        activity.onMetadataLoaded(item, info);
    }

    @Override
    public final void onError(String jsonText, int errorCode)
    {
        // Only the error codes -3 and -1 keep the reported text.
        if (errorCode == -3 || errorCode == -1)
        {
            activity.lastBadHtml = jsonText;
        }
    }
}
