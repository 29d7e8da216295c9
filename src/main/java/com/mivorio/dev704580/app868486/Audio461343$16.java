package com.mivorio.dev704580.app868486;

final class Audio461343$16 implements MetadataTask.Listener {
    final Audio461343 argsArgument;
    final AudioItem itemArgument;

    Audio461343$16(Audio461343 argsArgument, AudioItem itemArgument) {
        this.argsArgument = argsArgument;
        this.itemArgument = itemArgument;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
        argsArgument.showTrackInfo(itemArgument, streamInfo);
    }

    @Override
    public final void onMetadataFailed(String message, int errorCode) {
        // Only error codes -3 and -1 record the message in streamError; all other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            argsArgument.streamError = message;
        }
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
