/*
 * Hands one AudioItem's MetadataTask result to its owner's showTrackInfo. A failure is shown the
 * same way, with empty metadata.
 */
package com.mivorio.dev704580.app868486;

final class TrackLoadCallback implements MetadataTask.Listener {

    final Audio461682 owner;
    final AudioItem item;

    TrackLoadCallback(Audio461682 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onMetadataFailed(String url, int resultCode) {
        // Keep the url for these two error codes.
        if (resultCode == MetadataTask.ERROR_HTTP_STATUS || resultCode == MetadataTask.ERROR_NO_STATUS) {
            // lastBadHtml is written only for these codes. Other failures leave its earlier value
            // unchanged.
            owner.lastBadHtml = url;
        }
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
