/*
 * Closes dialog 3 and shows a long toast that track info is unavailable, leaving the owner's task
 * and pending item untouched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442247$19 implements Runnable {
	final Audio442247 owner;

	Audio442247$19(Audio442247 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText
				(owner
				 , R.string.unable_to_get_track_info
				 , Toast.LENGTH_LONG)
		.show();
		
	}
}
