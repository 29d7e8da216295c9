/*
 * Listener that, once stream metadata arrives, closes dialog 3, stops buffering and fills the
 * owner's track-info fields from the item and the metadata, with the Shoutcast text always blank.
 * It then refreshes the dialog text and shows dialog 2.
 */
package com.mivorio.dev704580.app868486;

final class Audio461326$17 implements MetadataTask.Listener {
		final Audio461326 owner;
		final com.mivorio.dev704580.app868486.AudioItem item;
	
		Audio461326$17(Audio461326 owner, com.mivorio.dev704580.app868486.AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata info) {
        owner.removeDialog(3);
        owner.stopBuffering();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if(info != null) {
        	owner.trackInfoArtist = info.getArtist();
        	owner.trackInfoAlbum = info.getAlbum();
        	owner.trackInfoYear = info.getYear();
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        // This is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
    }
}
