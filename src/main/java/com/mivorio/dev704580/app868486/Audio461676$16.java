/*
 * Forwards a track-info fetch result for one item to Audio461676.access$2900 and, when the status
 * is -3 or -1, stores the returned HTML in activity.lastFailedHtml.
 */
package com.mivorio.dev704580.app868486;

final class Audio461676$16 implements TrackInfoFetcher.ResultListener { final Audio461676 activity;
    final AudioItem item;

    Audio461676$16(Audio461676 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult trackInfo) {
        Audio461676.access$2900(activity, item, trackInfo);
    }

    @Override
    public final void onStatus(String html, int status) {
        if (status == -3 || status == -1) {
            activity.lastFailedHtml = html;
        }
    }
}
