/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442327$19 implements Runnable
{
	final Audio442327 activity;

	Audio442327$19(Audio442327 activity){
		this.activity = activity;
	}
	@Override
	public final void run(){
    	activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
