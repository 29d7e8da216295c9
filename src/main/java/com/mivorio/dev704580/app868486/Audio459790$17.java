/*
 * Handles looked-up track info for one item: it removes dialog 3, fills the activity's trackInfo
 * fields from the result, marks them ready and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio459790$17 implements TrackInfoCallback {
    final Audio459790 activity;
    final AudioItem item;

    Audio459790$17(Audio459790 audio459790, AudioItem audioItem) {
        this.activity = audio459790;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio459790.access$4500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings instead of null, while
        // title and description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio459790.access$4300(this.activity);
        // Set only after every field has been assigned; here access$4700 runs after the flag is
        // set and before dialog 2 is shown.
        this.activity.trackInfoReady = true;
        Audio459790.access$4700(this.activity);
        this.activity.showDialog(2);
    }
}
