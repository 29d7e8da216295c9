package com.mivorio.dev704580.app868486;

final class Audio459782$16 implements StreamInfoTask.ResultListener
{
    final Audio459782 this$0;
    
    Audio459782$16(Audio459782 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 store the message in streamErrorMessage. Other errors are
        // ignored.
        if(errorCode == -3 || errorCode == -1)
            this$0.streamErrorMessage = errorMessage;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        Audio459782.access$2900(this$0, item, streamInfo);
    }

    final AudioItem item;
}
