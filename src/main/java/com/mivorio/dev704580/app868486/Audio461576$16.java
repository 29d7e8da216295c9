/*
 * Forwards a download result for one AudioItem to the Audio461576 it was created with, and stores
 * the status text as that instance's errorText when the status code is -3 or -1.
 */
package com.mivorio.dev704580.app868486;

final class Audio461576$16 implements Downloader.ResultListener
{
    final Audio461576 outer;
    final AudioItem item;

    Audio461576$16(Audio461576 audio461576, AudioItem audioitem)
    {
        outer = audio461576;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audio461576.access$2900(outer, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            outer.errorText = s;
        }
    }
}
