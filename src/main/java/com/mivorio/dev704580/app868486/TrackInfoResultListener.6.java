/*
 * Passes a stream-info result, together with the item, to the owner through access$2900; on error
 * it only records the HTML.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio461580 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio461580 owner,
                            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Audio461580.access$2900(this.owner, this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored, and no
        // error reaches the owner.
        if ((code == -3) || (code == -1))
            this.owner.lastBadHtml = html;
    }
}
