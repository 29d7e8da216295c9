/*
 * Receives the outcome of a StreamInfoTask for one AudioItem. A result is shown on the Audio459792
 * activity together with that item, while an error only records its message.
 */
package com.mivorio.dev704580.app868486;

final class Audio459792$16 implements StreamInfoTask.ResultListener {
    final Audio459792 activity;
    final AudioItem item;
    
    Audio459792$16(Audio459792 audio459792, AudioItem audioItem) {
    	activity = audio459792;
    	item = audioItem;
    }
    
    @Override
    public final void onResult(StreamInfo si) {
        activity.showStreamInfo(item, si);
    }
    
    @Override
    public final void onError(String errorString, int errorCode) {
        // Only codes -3 and -1 store the message in lastStreamError; errors with any other code
        // are dropped.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastStreamError = errorString;
        }
    }
}
