package com.mivorio.dev704580.app868486;

final class Audio459793$17 implements TrackInfoListener {

    final Audio459793 this$0;
    final AudioItem val$a;

    /**
     * @param audio     Activity that shows the track information.
     * @param audioItem Audio track that the notifications are being sent for.
     */
    Audio459793$17(Audio459793 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$a = audioItem;
    }

	  @Override
	  public final void onTrackInfo(TrackInfo _track_info)
{
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this$0.removeDialog(3);
    Audio459793.access$4500(this$0);
    this$0.trackInfoTitle = val$a.title;
    if (_track_info != null) {
        this$0.trackInfoArtist = _track_info.artist;
        this$0.trackInfoAlbum = _track_info.album;
        this$0.trackInfoYear = _track_info.year;
    } else {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, whatever the track info says.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio459793.access$4300(this$0);
    this$0.showingTrackInfo = true;
    Audio459793.access$4700(this$0);
    this$0.showDialog(2);
}

	}
