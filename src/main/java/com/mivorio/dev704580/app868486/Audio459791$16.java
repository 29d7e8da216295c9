/*
 * Listener that hands a finished download result, with its item, to the activity's showTrackInfo,
 * and on error codes -1 or -3 stores the returned HTML in lastBadHtml.
 */
package com.mivorio.dev704580.app868486;

final class Audio459791$16 implements Downloader.ResultListener {
   final Audio459791 outer;
   final AudioItem item;

   Audio459791$16(Audio459791 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}
