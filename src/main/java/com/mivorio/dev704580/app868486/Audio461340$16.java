/*
 * Receives the outcome of a stream-info lookup for one audio item. A result is passed to the
 * owner's fetchTrackInfo, while an error may store the failing url on the owner.
 */
package com.mivorio.dev704580.app868486;

final class Audio461340$16 implements StreamInfoTask.ResultListener {

    final Audio461340 owner;
    final AudioItem item;

    Audio461340$16 (final Audio461340 w, final AudioItem item) {
        this.owner = w;
        this.item = item;
    }

    @Override
    public final void onResult (final StreamInfo si) {
        owner.fetchTrackInfo (item, si);
    }

    @Override
    public final void onError (final String url, final int code) {
        // Only these two error codes keep the failing url
        if (code == -3 || code == -1) owner.lastErrorPage = url;
    }

}
