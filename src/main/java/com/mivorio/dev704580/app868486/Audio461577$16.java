/*
 * Forwards metadata for one AudioItem to Audio461577.onLoaded. On failure it keeps the error
 * message for response codes -3 and -1 only, then continues through that same path with
 * ShoutcastMetadata.empty(), so callers see a single outcome either way.
 */
package com.mivorio.dev704580.app868486;

// anonymous class implementing MetadataTask.Listener
final class Audio461577$16 implements MetadataTask.Listener {
	final Audio461577 audio;
	final AudioItem item;

	Audio461577$16(Audio461577 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
		Audio461577.onLoaded(audio, item, streamInfo);
	}
	@Override
	public final void onMetadataFailed(String errorMessage, int responseCode) {
		// the message is kept only for these two codes
		if(responseCode == -3 ||
		   responseCode == -1) {
			audio.errorMessage = errorMessage;
		}
		onMetadataLoaded(ShoutcastMetadata.empty());
	}
}
