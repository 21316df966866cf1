/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442307$19
		implements Runnable {

	final Audio442307 screen;

	Audio442307$19(Audio442307 screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		this.screen.removeDialog(3);
		// No track-info dialog follows.
		Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
