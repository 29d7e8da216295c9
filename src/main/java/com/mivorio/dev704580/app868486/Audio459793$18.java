package com.mivorio.dev704580.app868486;

final class Audio459793$18 implements Runnable {

    final Audio459793 activity;
    final AudioItem item;

    /**
     * @param audio     Activity that shows the track information.
     * @param audioItem Audio track that the notifications are being sent for.
     */
    Audio459793$18(Audio459793 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

	  @Override
	  public final void run()
{
    // This fills the same fields as the null-track-info case of Audio459793$17, using only the
    // title and description.
    activity.removeDialog(3);
    Audio459793.access$4500(activity);
    Audio459793.access$4700(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio459793.access$4300(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
}

	}
