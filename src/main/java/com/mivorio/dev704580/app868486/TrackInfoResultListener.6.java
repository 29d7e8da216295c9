package com.mivorio.dev704580.app868486;

/**
 * Forwards stream lookup results for one item to its owner.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio461580 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio461580 paramAudio461580,
                            AudioItem paramAudioItem) {
        this.owner = paramAudio461580;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(StreamInfo paramStreamInfo) {
        Audio461580.access$2900(this.owner, this.item, paramStreamInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 store the text in lastBadHtml; other errors are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.owner.lastBadHtml = paramString;
    }
}
