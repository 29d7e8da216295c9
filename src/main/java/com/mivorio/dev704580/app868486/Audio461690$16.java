/*
 * Forwards a stream-info result for one AudioItem to the outer object's onTrackInfoReady; on error
 * it stores the HTML in lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev704580.app868486;

final class Audio461690$16 implements StreamInfoTask.ResultListener {
   Audio461690$16(Audio461690 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(StreamInfo info) {
      this.outer.onTrackInfoReady(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = html;
      }

   }

   final Audio461690 outer;
   final AudioItem item;
}
