/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	private final PlayerActivity activity;

	TrackInfoErrorRunnable(PlayerActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast t = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
		t.show();
	}
}
