package com.mivorio.dev704580.app868486;

/**
 * Receives stream info for one item and hands it to showTrackInfo together with that item.
 */
final class Audio461349$16
	implements MetadataTask.Listener
{

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata retVal)
	{
		audio.showTrackInfo(item, retVal);
	}

	@Override
	public final void onMetadataFailed(String text, int errorCode)
	{
		// Only error codes -3 and -1 keep the text in lastBadHtml.
		if ( errorCode == -3 || errorCode == -1 ) {
			audio.lastBadHtml = text;
		}
		onMetadataLoaded(ShoutcastMetadata.empty());
	}

	Audio461349$16(Audio461349 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio461349 audio;
	final AudioItem item;
}
