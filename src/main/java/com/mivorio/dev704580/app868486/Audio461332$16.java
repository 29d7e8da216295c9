package com.mivorio.dev704580.app868486;

final class Audio461332$16 implements MetadataTask.Listener {
    final Audio461332 this$0;
    final AudioItem val$item;
    
    Audio461332$16(final Audio461332 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata streamInfo) {
        // Forwards the stream info together with the item this listener was created for.
        this.this$0.onTrackInfoLoaded(this.val$item, streamInfo);
    }
    
    @Override
    public final void onMetadataFailed(final String message, final int code) {
        // Only codes -3 and -1 keep the message; other error codes are dropped.
        if (code == -3 || code == -1) {
            this.this$0.streamErrorMessage = message;
        }
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
