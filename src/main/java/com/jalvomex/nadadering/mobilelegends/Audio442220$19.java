/*
 * Closes dialog 3 on the outer object and shows a long toast saying track info could not be
 * fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442220$19 implements Runnable
{
	final Audio442220 outer;

	Audio442220$19(Audio442220 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
