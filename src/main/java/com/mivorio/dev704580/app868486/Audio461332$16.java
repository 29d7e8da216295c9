/*
 * Passes the result of a metadata request for one item to the activity, and turns a failure into
 * an empty result after keeping the message for certain codes.
 */
package com.mivorio.dev704580.app868486;

final class Audio461332$16 implements MetadataTask.Listener {
    final Audio461332 activity;
    final AudioItem item;
    
    Audio461332$16(final Audio461332 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata streamInfo) {
        this.activity.onTrackInfoLoaded(this.item, streamInfo);
    }
    
    @Override
    public final void onMetadataFailed(final String message, final int code) {
        // Only codes -3 and -1 keep the message.
        if (code == -3 || code == -1) {
            this.activity.streamErrorMessage = message;
        }
        // A failure still goes through onMetadataLoaded, so the activity handles both outcomes in
        // one place.
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
