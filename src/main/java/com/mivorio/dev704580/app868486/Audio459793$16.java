package com.mivorio.dev704580.app868486;

// Stream listener that receives stream information for a track
final class Audio459793$16 implements StreamInfoFetcher.Listener {

    final Audio459793 activity;
    final AudioItem item;

    /**
     * @param audio     Activity that receives the results.
     * @param audioItem Audio track that the notifications are being sent for.
     */
    Audio459793$16(Audio459793 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

	  @Override
	  public final void onStreamInfo(StreamInfo _stream_info)
{
    Audio459793.access$2900(activity, item, _stream_info);
}

	  @Override
	  public final void onError(String _error_text, int _err_code)
{
    // Only error codes -3 and -1 record the error text; all other errors are ignored.
    if ((_err_code == - 3) || (_err_code == - 1)) {
        activity.lastBadHtml = _error_text;
    }
}

	}
