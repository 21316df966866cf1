/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; unlike the other
 * handlers, it leaves currentTask and pendingItem set.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442330$19 implements Runnable {
	final Audio442330 screen;

	Audio442330$19(Audio442330 audio442330) {
		screen = audio442330;
	}

	@Override
	public final void run() {
		screen.removeDialog(3);
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
