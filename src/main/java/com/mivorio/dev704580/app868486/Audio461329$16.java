/*
 * Callback for one item's stream-info lookup: success hands the item and StreamInfo to the
 * activity through access$2900; failure with codes -3 or -1 keeps the text in lastFetchedHtml.
 */
package com.mivorio.dev704580.app868486;

final class Audio461329$16 implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio461329 activity;

    Audio461329$16(Audio461329 audio461329, AudioItem audioitem) {
        activity = audio461329;
        item = audioitem;
    }

    @Override
    public final void onSuccess(StreamInfo streaminfo) {
        Audio461329.access$2900(activity, item, streaminfo);
    }

    @Override
    public final void onFailure(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastFetchedHtml = s;
        }
    }
}
