/*
 * Receives a StreamInfoTask result for one audio item: a loaded StreamInfo goes with the item to
 * the activity's showTrackInfo, and for error codes -3 and -1 the returned HTML is kept in
 * lastBadHtml.
 */
package com.mivorio.dev704580.app868486;

final class Audio459279$16 implements StreamInfoTask.ResultListener {
    final Audio459279 activity;
    final AudioItem audioItem;

    Audio459279$16(Audio459279 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Audio459279.showTrackInfo(this.activity, this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
