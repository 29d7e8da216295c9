/*
 * Passes a stream-info task's result, with the item this listener was built for, to
 * handleTrackLoaded.
 */
package com.mivorio.dev704580.app868486;

final class TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio461696 activity;
    final AudioItem item;

    TrackLoadListener(Audio461696 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        activity.handleTrackLoaded(item, streamInfo);
    }

    @Override
    public final void onError(String location, int status) {
        // Only statuses -3 and -1 record the location in lastBadHtml; other errors are ignored.
        if (status == -3 || status == -1) {
            activity.lastBadHtml = location;
        }
    }

}
