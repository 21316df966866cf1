/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442250$19 implements Runnable {
	
	final Audio442250 activity;

	Audio442250$19(Audio442250 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
