/*
 * Callback that fills the activity's track-info fields from a TrackInfo result along with the
 * item's own title and description, then removes dialog 3 and shows dialog 2. Artist, album and
 * year fall back to empty strings when the result is null, and the Shoutcast field is always
 * cleared.
 */
package com.mivorio.dev704580.app868486;

final class Audio459793$17 implements TrackInfoListener {

    final Audio459793 activity;
    final AudioItem item;

    /**
     * @param audio     Activity that shows the track information.
     * @param audioItem Audio track that the notifications are being sent for.
     */
    Audio459793$17(Audio459793 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

	  @Override
	  public final void onTrackInfo(TrackInfo _track_info)
{
    activity.removeDialog(3);
    Audio459793.access$4500(activity);
    activity.trackInfoTitle = item.title;
    if (_track_info != null) {
        activity.trackInfoArtist = _track_info.artist;
        activity.trackInfoAlbum = _track_info.album;
        activity.trackInfoYear = _track_info.year;
    } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio459793.access$4300(activity);
    activity.showingTrackInfo = true;
    Audio459793.access$4700(activity);
    activity.showDialog(2);
}

	}
