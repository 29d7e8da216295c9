/*
 * Callback that fills the activity's track-info fields for one item, from the TrackInfo returned
 * for it or as blanks when it is null, then shows the info dialog.
 */
package com.mivorio.dev704580.app868486;

final class Audio461578$17
		implements TrackInfoCallback
{
	final Audio461578 outer;
	final AudioItem item;


	Audio461578$17(Audio461578 audio, AudioItem ai)
	{
		outer = audio;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		outer.removeDialog(3);

		Audio461578.resetTrackInfo(outer);

		outer.trackInfoTitle = item.title;

		// The title and description always come from the item; only artist, album and year depend
		// on the returned info.
		if (ti != null)
		{
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

		Audio461578.applyTrackInfoLayout(outer);

		outer.showingTrackInfo = true;

		Audio461578.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
