/*
 * A Runnable that, when run, removes dialog 3 from the given screen and shows a long toast from
 * the unable_to_get_track_info string.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442485$19
	implements Runnable
{

	Audio442485$19(Audio442485 audio442485)
	{
		screen = audio442485;
	}

	@Override
	public final void run()
	{
		screen.removeDialog(3);
		// Closes dialog 3 and shows a toast instead.
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio442485 screen;
}
