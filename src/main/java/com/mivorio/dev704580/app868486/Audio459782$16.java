/*
 * Listener that passes stream metadata for one AudioItem to the activity's showTrackInfo; on
 * failure it may store the error message, then shows the item with empty metadata, so
 * showTrackInfo runs in both cases.
 */
package com.mivorio.dev704580.app868486;

final class Audio459782$16 implements MetadataTask.Listener
{
    final Audio459782 activity;
    
    Audio459782$16(Audio459782 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataFailed(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 store the message in streamErrorMessage.
        if(errorCode == -3 || errorCode == -1)
            activity.streamErrorMessage = errorMessage;
        onMetadataLoaded(ShoutcastMetadata.empty());
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata streamInfo)
    {
        activity.showTrackInfo(item, streamInfo);
    }

    final AudioItem item;
}
