/*
 * Closes dialog 3 and shows dialog 2 with track info built from one AudioItem alone. The title and
 * description come from the item, and artist, album, year and the shoutcast field are set to empty
 * strings.
 */
package com.mivorio.dev704580.app868486;

final class Audio459792$18 implements Runnable {
    final Audio459792 activity;
    final AudioItem item;
    
    Audio459792$18(Audio459792 audio459792, AudioItem audioItem) {
    	activity = audio459792;
    	item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.getTmpTrackInfo();
        // Here updateTime runs before the fields are filled, while the TrackInfo callback calls it
        // after filling them.
        activity.updateTime();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.finalizeTrackInfoStrings();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
