package com.mivorio.dev704580.app868486;

/*package*/ final class Audio461348$18
	implements Runnable
{

	final Audio461348 this$0;
	final AudioItem item;

	/*package*/ Audio461348$18(Audio461348 audio461348, AudioItem audioitem)
	{
		this$0 = audio461348;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description. The other fields are cleared
		// so values from an earlier item do not remain.
		this$0.removeDialog(3);
		 Audio461348.removeTrackInfo(this$0);
		 Audio461348.access$4700(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		 Audio461348.handleTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
