/*
 * Passes StreamInfoTask outcomes to Audio459786: a result goes to showTrackInfo with the item, and
 * for error codes -1 and -3 the returned html is kept in lastBadHtml. Other errors are ignored.
 */
package com.mivorio.dev704580.app868486;

final class Audio459786$StreamInfoResultListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio459786 audio;

    Audio459786$StreamInfoResultListener(Audio459786 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1) {
            audio.lastBadHtml = html;
        }
    }
}
