/*
 * Receives the result of a StreamInfoTask for one item: on success it passes the activity, the
 * item and the info to Audio459790.access$2900, and on some failures it stores the failure text.
 */
package com.mivorio.dev704580.app868486;

final class Audio459790$16 implements StreamInfoTask.ResultListener {
    final Audio459790 activity;
    final AudioItem item;

    Audio459790$16(Audio459790 audio459790, AudioItem audioItem) {
        this.activity = audio459790;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio459790.access$2900(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onFailure(String str, int i) {
        // Only codes -3 and -1 store the string in lastBadHtml; other failure codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
