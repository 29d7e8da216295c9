/*
 * Listener for one audio item's metadata: success passes the stream metadata to
 * Audio461334.fetchTrackInfo, and failure may keep the HTML, then goes down that same path.
 */
package com.mivorio.dev704580.app868486;

final class Audio461334$16 implements MetadataTask.Listener {
    final Audio461334 outer;
    final AudioItem item;

    Audio461334$16(Audio461334 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata stream) {
        Audio461334.fetchTrackInfo(outer, item, stream);
    }

    @Override
    public final void onMetadataFailed(String html, int state) {
        // Only states -3 and -1 keep the HTML in lastBadHtml.
        if (state == -3 || state == -1)
            outer.lastBadHtml = html;
        // Reusing onMetadataLoaded makes fetchTrackInfo run on failure too, fed with
        // ShoutcastMetadata.empty() instead of real metadata.
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
