package com.mivorio.dev704580.app868486;

final class Audio459790$18 implements Runnable {
    final Audio459790 this$0;
    final AudioItem val$item;

    Audio459790$18(Audio459790 audio459790, AudioItem audioItem) {
        this.this$0 = audio459790;
        this.val$item = audioItem;
    }

    /**
     * Fallback that fills in only the item's title and description. The other fields are blanked
     * so nothing from an earlier track shows in dialog 2.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio459790.access$4500(this.this$0);
        Audio459790.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio459790.access$4300(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
