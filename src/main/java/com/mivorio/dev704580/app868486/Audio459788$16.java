/*
 * Receives the result of a metadata lookup for one AudioItem and hands it to the owner's
 * showTrackInfo; a failure is turned into empty metadata so the same display path runs.
 */
package com.mivorio.dev704580.app868486;

final class Audio459788$16 implements MetadataTask.Listener {
    final Audio459788 owner;
    final AudioItem item;

    Audio459788$16(Audio459788 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;

    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata streaminfo) {
        owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onMetadataFailed(String s, int i) {
        // Only error codes -3 and -1 store the message.
        if (i == -3 || i == -1) {
            owner.lastStatusHtml = s;
        }
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
