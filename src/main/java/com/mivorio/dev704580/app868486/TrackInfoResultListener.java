/*
 * StreamInfoTask listener for one AudioItem. On success it passes the StreamInfo to
 * Audio459282.onTrackInfoLoaded. On failure it stores the error message as lastFailedTrackUrl only
 * for status codes -3 and -1; any other failure leaves the activity unchanged.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio459282 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio459282 _activity, AudioItem _item) {
        this.activity = _activity;
        this.item = _item;
    }

    @Override
    public final void onSuccess(StreamInfo streamInfo) {
        Audio459282.onTrackInfoLoaded(activity, item, streamInfo);
    }

    @Override
    public final void onFailure(String errorMessage, int statusCode) {
        if ((statusCode == -3) || (statusCode == -1)) {
            activity.lastFailedTrackUrl = errorMessage;
        }
    }
}
