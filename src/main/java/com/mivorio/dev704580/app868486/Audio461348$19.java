package com.mivorio.dev704580.app868486;

import android.widget.Toast;

/*package*/ final class Audio461348$19
	implements Runnable
{

	final Audio461348 activity;

	/*package*/ Audio461348$19(Audio461348 audio461348)
	{
		activity = audio461348;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Removes dialog 3 and shows a long toast.
		Toast.makeText(activity, com.mivorio.dev704580.app868486.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
