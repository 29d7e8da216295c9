/*
 * Listener that shows track info for one item when stream metadata arrives; on failure it may
 * record the error message, then shows the item with empty metadata, so both outcomes reach
 * showTrackInfo.
 */
package com.mivorio.dev704580.app868486;

final class Audio461343$16 implements MetadataTask.Listener {
    final Audio461343 activity;
    final AudioItem item;

    Audio461343$16(Audio461343 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onMetadataFailed(String message, int errorCode) {
        // Only error codes -3 and -1 record the message in streamError.
        if (errorCode == -3 || errorCode == -1) {
            activity.streamError = message;
        }
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
