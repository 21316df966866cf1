/*
 * Runnable that closes the loading dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

	final Audio442193 ctx;

	TrackInfoErrorRunnable(Audio442193 aContext)
	{
    	ctx = aContext;
	}
	
	@Override final public void run()
	{
        ctx.removeDialog(3); // loading dialog
        Toast.makeText(ctx, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}

}
