package com.mivorio.dev704580.app868486;

final class AudioTrackListener implements StreamInfoTask.ResultListener {
    final Audio461333 outer;
    final AudioItem item;

    AudioTrackListener(final Audio461333 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        outer.fetchTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String input, int message) {
        // Only codes -3 and -1 keep the failing input in lastBadHtml; other codes are ignored.
        if (message == -3 || message == -1) {
            outer.lastBadHtml = input;
        }
    }
}
