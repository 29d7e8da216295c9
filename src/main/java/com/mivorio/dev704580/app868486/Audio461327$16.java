package com.mivorio.dev704580.app868486;

/*
 * Receives the stream info looked up for an audio item.
 */
final class Audio461327$16 implements StreamInfoTask.ResultListener {

    final Audio461327 activity;

    final AudioItem item;

    Audio461327$16(Audio461327 audio461327, AudioItem audioitem) {
        activity = audio461327;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // Passes the result on together with the item captured when this listener was created.
        Audio461327.access$2900(activity, item, result);
    }

    @Override
    public final void onFailure(String html, int resultCode) {
        // Keep the returned HTML for these two error codes
        if (resultCode == -3 || resultCode == -1) {
            // For other codes the HTML is dropped, and lastBadHtml keeps its earlier value.
            activity.lastBadHtml = html;
        }
    }
}
