/*
 * Listener for one stream-info request about item: a result goes to Audio461692.access$2900 with
 * the outer object and item, and only error codes -3 or 0xFFFFFFFF (-1 as an int) keep the error
 * text in lastBadHtml.
 */
package com.mivorio.dev704580.app868486;

final class Audio461692$16 implements StreamInfoFetcher.ResultListener {
	final Audio461692 outer;
	final AudioItem item;

	Audio461692$16(final Audio461692 audio, final AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo info) {
		Audio461692.access$2900(outer, item, info);
	}

	@Override
	public final void onError(final String text, final int code) {
		if (code != -3 && code != 0xFFFFFFFF) {
			return;
		}
		outer.lastBadHtml = text;
	}
}
