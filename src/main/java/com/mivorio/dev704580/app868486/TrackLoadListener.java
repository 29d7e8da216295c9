/*
 * Download listener that hands stream info to the owner's showTrackInfo for its item, and keeps
 * the message of some errors.
 */
package com.mivorio.dev704580.app868486;

final class TrackLoadListener implements Downloader.ResultListener {
    TrackLoadListener(final Audio461324 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    // Implement Downloader.ResultListener
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String message, final int errorType) {
        // Only error types -3 and -1 store the message in lastBadHtml; all other errors are
        // ignored.
        if ((errorType == -3) || (errorType == -1)) {
            owner.lastBadHtml = message;
        }
    }

    private Audio461324 owner;
    private AudioItem item;
}
