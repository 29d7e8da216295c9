package com.mivorio.dev704580.app868486;

final class Audio459793$18 implements Runnable {

    final Audio459793 this$0;
    final AudioItem val$a;

    /**
     * @param audio     Activity that shows the track information.
     * @param audioItem Audio track that the notifications are being sent for.
     */
    Audio459793$18(Audio459793 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$a = audioItem;
    }

	  @Override
	  public final void run()
{
    // This fills the same fields as the null-track-info case of Audio459793$17, using only the
    // title and description.
    this$0.removeDialog(3);
    Audio459793.access$4500(this$0);
    Audio459793.access$4700(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio459793.access$4300(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
}

	}
