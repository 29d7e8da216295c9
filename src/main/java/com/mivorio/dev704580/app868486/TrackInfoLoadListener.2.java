/*
 * Passes a StreamInfo result for an AudioItem on to showTrackInfo; for error code -3 or -1 it
 * records the stream URL in lastFailedHtml, and it ignores any other code.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoLoadListener implements ResultListener {
    final Audio459402 outer;
    final AudioItem item;

    TrackInfoLoadListener(Audio459402 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int error) {
        if (error == -3 || error == -1) {
            outer.lastFailedHtml = streamUrl;
        }
    }
}
