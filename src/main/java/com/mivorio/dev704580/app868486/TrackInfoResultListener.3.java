/*
 * Passes a metadata result to the activity's onMetadataReady together with the AudioItem it was
 * built for. On error it stores badHtml only for codes -3 and -1; any other code leaves
 * lastBadHtml unchanged.
 */
package com.mivorio.dev704580.app868486;

final class TrackInfoResultListener implements MetadataFetcher.Listener {
    private final Audio461322 activity;
    private final AudioItem item;
    TrackInfoResultListener(Audio461322 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResult(TrackMetadata trackInfo) {
        this.activity.onMetadataReady(this.item, trackInfo);
    }
    @Override
    public final void onError(String badHtml, int code) {
        if (code == -3 || code == -1)
            this.activity.lastBadHtml = badHtml;
    }
}
