/*
 * Passes the result of a MetadataTask for one AudioItem to the outer fetchTrackInfo; a failure is
 * passed on as empty ShoutcastMetadata, so both outcomes take the same path.
 */
package com.mivorio.dev704580.app868486;

final class AudioTrackListener implements MetadataTask.Listener {
    final Audio461333 outer;
    final AudioItem item;

    AudioTrackListener(final Audio461333 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
        outer.fetchTrackInfo(item, streamInfo);
    }

    @Override
    public final void onMetadataFailed(String url, int code) {
        // Only codes -3 and -1 keep the failing url in lastBadHtml; other codes are ignored.
        if (code == MetadataTask.ERROR_HTTP_STATUS || code == MetadataTask.ERROR_NO_STATUS) {
            outer.lastBadHtml = url;
        }
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
