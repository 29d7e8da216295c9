package com.mivorio.dev704580.app868486;

// Stream listener that receives stream information for a track
final class Audio459793$16 implements StreamInfoFetcher.Listener {

    final Audio459793 this$0;
    final AudioItem val$a;

    /**
     * @param audio     Activity that receives the results.
     * @param audioItem Audio track that the notifications are being sent for.
     */
    Audio459793$16(Audio459793 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$a = audioItem;
    }

	  @Override
	  public final void onStreamInfo(StreamInfo _stream_info)
{
    Audio459793.access$2900(this$0, val$a, _stream_info);
}

	  @Override
	  public final void onError(String _error_text, int _err_code)
{
    // Only error codes -3 and -1 record the error text; all other errors are ignored.
    if ((_err_code == - 3) || (_err_code == - 1)) {
        this$0.lastBadHtml = _error_text;
    }
}

	}
