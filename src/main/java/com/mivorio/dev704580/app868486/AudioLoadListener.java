/*
 * Hands loaded metadata to audio.showTrackInfo with the item. On failure it may record the url in
 * audio.lastBadHtml, then reuses the success path with empty metadata.
 */
package com.mivorio.dev704580.app868486;

final class AudioLoadListener implements MetadataTask.Listener {
    final Audio459794 audio;
    final AudioItem item;
    AudioLoadListener(Audio459794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
    }
    @Override
    public final void onMetadataFailed(String url, int code) {
        // The url is kept only for codes -1 and -3. Other errors are ignored.
        if (code == MetadataTask.ERROR_NO_STATUS || code == MetadataTask.ERROR_HTTP_STATUS) {
            audio.lastBadHtml = url;
        }
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
