/*
 * Track info task listener for one item. It keeps only messages with progress ids -3 or -1, and
 * passes the result with its item to the outer object.
 */
package com.mivorio.dev704580.app868486;

final class Audio459785$16 implements TrackInfoTask.Listener {
	Audio459785$16(final Audio459785 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onUpdateProgress(final String message, final int progressId) {
		if (progressId == -3 || progressId == -1) {
			outer.trackInfoMessage = message;
		}
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfoResult result) {
		outer.onTrackInfoLoaded(item, result);

	}

	private final Audio459785  outer;
	private final AudioItem item;
}
