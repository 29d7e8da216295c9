/*
 * Runnable that shows dialog 2 for an item without stream metadata: it closes dialog 3, stops
 * buffering, takes the title and description from the item and blanks the other fields.
 */
package com.mivorio.dev704580.app868486;

final class Audio461326$18 implements Runnable {
		final Audio461326 owner;
		final AudioItem item;
	
		Audio461326$18(Audio461326 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
	
	@Override
	public final void run() {
            owner.removeDialog(3);
            owner.stopBuffering();
            owner.updateTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Only this refresh picks up the new values; the earlier one ran before they were set.
            owner.updateTrackInfoDialog();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
    }
}
