/*
 * Receives a downloader's outcome for one AudioItem: results go to Audio461694 together with that
 * item, and raw data from certain errors is kept on it.
 */
package com.mivorio.dev704580.app868486;

final class Audio461694$16 implements Downloader.ResultListener
{
    private final Audio461694 audio;
    private final AudioItem item;
    
    Audio461694$16(final Audio461694 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public void onResult(final LoadResult result) {
		Audio461694.access$2900(audio, item, result);
	}

	@Override
	public void onError(final String rawData, final int error) {
		// Only error codes -3 and -1 store the raw data in lastBadHtml; any other code is ignored.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = rawData;
		}
	}
}
