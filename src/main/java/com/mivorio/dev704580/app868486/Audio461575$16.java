/*
 * Receives the result of a StreamInfoTask for one item: a result is passed on to the activity's
 * fetchTrackInfo together with that item.
 */
package com.mivorio.dev704580.app868486;

final class Audio461575$16 implements StreamInfoTask.ResultListener {

    final Audio461575 activity;
    final AudioItem item;

    Audio461575$16(Audio461575 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        activity.fetchTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String badHtml, int httpStatus) {
        // The bad HTML is kept on the activity only for status -3 or -1; every other error code is
        // ignored.
        if (httpStatus == -3 || httpStatus == -1) {
            activity.lastBadHtml = badHtml;
        }
    }
}
