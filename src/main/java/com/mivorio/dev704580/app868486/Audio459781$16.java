/*
 * A listener bound to an owner and an item that passes fetched stream metadata to
 * owner.showTrackInfo. On failure it may keep the returned html in owner.lastBadHtml, then reports
 * empty metadata the same way, so showTrackInfo runs on either outcome.
 */
package com.mivorio.dev704580.app868486;

final class Audio459781$16 implements MetadataTask.Listener
{
    final Audio459781 owner;
    final AudioItem item;

    Audio459781$16(Audio459781 audio459781, AudioItem audioitem)
    {
        this.owner = audio459781;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata streaminfo)
    {
    	owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onMetadataFailed(String html, int resultCode)
    {
        // Only result codes -3 and -1 keep the returned html in lastBadHtml.
        if(resultCode == -3 || resultCode == -1)
        	owner.lastBadHtml = html;
        onMetadataLoaded(ShoutcastMetadata.empty());
    }
}
