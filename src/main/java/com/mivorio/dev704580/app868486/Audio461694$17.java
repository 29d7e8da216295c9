/*
 * Fills Audio461694's track fields from a TrackInfo for one item, closing dialog 3 first and then
 * showing dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461694$17 implements TrackInfoListener
{
    private final Audio461694 audio;
    private final AudioItem item;
    
    Audio461694$17(final Audio461694 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		Audio461694.access$4500(audio);
		
		// Title and description always come from the item, whatever the TrackInfo holds.
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio461694.access$4300(audio);
		// Set before showDialog so dialog 2 is built with the track fields filled.
		audio.showingTrackInfo = true;
		Audio461694.access$4700(audio);
		audio.showDialog(2);
	}
}
