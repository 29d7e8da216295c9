/*
 * Hands stream metadata fetched for one item to the outer activity, which shows it as track info.
 */
package com.mivorio.dev704580.app868486;

final class Audio461581$16 implements MetadataTask.Listener {
	final Audio461581 outer;
	final AudioItem item;

	Audio461581$16(Audio461581 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onMetadataFailed(String error, int errorCode) {
		// keep the message for error codes -3 and -1
		if (errorCode == -3
				|| errorCode == -1) {
			outer.lastBadHtml = error;
		}
		// Failure reuses the success path with empty metadata, so track info is still shown.
		onMetadataLoaded(ShoutcastMetadata.empty());
	}
}
