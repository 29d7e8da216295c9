/*
 * Passes metadata results for one item to audio.showTrackInfo, and routes a failure through the
 * same success path with empty metadata.
 */
package com.mivorio.dev704580.app868486;

final class Audio461678$16 implements MetadataTask.Listener {
	
	final Audio461678 audio;
	final AudioItem item;
	
	Audio461678$16(Audio461678 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onMetadataFailed(String text, int id) {
		// Only ids -3 and -1 store the text as streamError.
		if(id == -3 || id == -1)
        { 
			audio.streamError = text;
        }
		// This way the track info is still shown after a failure, just without stream details.
		onMetadataLoaded(ShoutcastMetadata.empty());
	}
}
