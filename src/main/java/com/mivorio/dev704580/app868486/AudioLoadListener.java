package com.mivorio.dev704580.app868486;

final class AudioLoadListener implements StreamInfoFetcher.ResultListener {
    final Audio459794 audio;
    final AudioItem item;
    AudioLoadListener(Audio459794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onResult(StreamInfo result) {
        audio.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String ex, int code) {
        // The error text is kept only for codes -1 and -3. Other errors are ignored.
        if (code == -1 || code == -3) {
            audio.lastBadHtml = ex;
        }
    }
}
