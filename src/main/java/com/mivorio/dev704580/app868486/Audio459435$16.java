/*
 * Returns the outcome of a stream info request for one audio item to the owning Audio459435: a
 * result is applied to that item, while an error stores its message text only for codes -3 and -1
 * and is otherwise dropped.
 */
package com.mivorio.dev704580.app868486;

/**
 * Task listener to apply stream info to an audio item.
 */
final class Audio459435$16 implements StreamInfoTask.ResultListener {
    final Audio459435 outer;
    final AudioItem     item;

    Audio459435$16(final  Audio459435 outer,  AudioItem item) {
        this.outer = outer;
        this.item =  item;
    }

    @Override
    public final void onResult(final StreamInfo  SI) {
        outer.applyStreamInfo(this.item,  SI);
    }

    @Override
    public final void onError(final String s,  int ERROR_CODE) {
        if (ERROR_CODE == -3 || ERROR_CODE == -1) {
            outer.lastBadHtml = s;
        }
    }
}
