package com.mivorio.dev704580.app868486;

/*package*/ final class Audio461348$17
	implements TrackInfoCallback
{

	final Audio461348 this$0;
	final AudioItem item;

	/*package*/ Audio461348$17(Audio461348 audio461348, AudioItem audioitem)
	{
		this$0 = audio461348;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. All fields are set before handleTrackInfo
		// runs, and without track info, artist, album and year are cleared so values from an
		// earlier item do not linger.
		this$0.removeDialog(3);
		 Audio461348.removeTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
		this$0.trackInfoArtist = trackinfo.artist;
		this$0.trackInfoAlbum = trackinfo.album;
		this$0.trackInfoYear = trackinfo.year;
		} else
		{
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		 Audio461348.handleTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		 Audio461348.access$4700(this$0);
		this$0.showDialog(2);
	}
}
