/*
 * Removes dialog 3 and shows the unable_to_get_track_info string resource in a long toast.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442203$19 implements Runnable {
	final Audio442203 screen;
	Audio442203$19(final Audio442203 activity) {
		this.screen = activity;
	}
	@Override
	public final void run() {
		screen.removeDialog(3);
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
