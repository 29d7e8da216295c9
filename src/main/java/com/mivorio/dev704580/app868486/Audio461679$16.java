/*
 * Metadata listener for one item: on success it passes the stream info to showTrackInfo; on
 * failure it may keep the message and then shows the item with empty metadata.
 */
package com.mivorio.dev704580.app868486;

final class Audio461679$16 implements MetadataTask.Listener {
	final AudioItem item;
	final Audio461679 audio;

	Audio461679$16(Audio461679 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onMetadataFailed(String s, int error) {
		// Only error codes -3 and -1 store the message in streamError.
		if (error == -3 || error == -1) {
			audio.streamError = s;
		}
		onMetadataLoaded(ShoutcastMetadata.empty());
	}
}
