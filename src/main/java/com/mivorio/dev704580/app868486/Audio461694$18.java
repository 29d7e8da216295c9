/*
 * Runnable that fills Audio461694's track fields with only the item's title and description,
 * blanks the rest, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461694$18 implements Runnable
{
    private final Audio461694 audio;
    private final AudioItem item;
    
    Audio461694$18(Audio461694 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public void run() {
		audio.removeDialog(3);
		Audio461694.access$4500(audio);
		// Called here before the fields are set, unlike the TrackInfo listener, which calls it
		// after.
		Audio461694.access$4700(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio461694.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
