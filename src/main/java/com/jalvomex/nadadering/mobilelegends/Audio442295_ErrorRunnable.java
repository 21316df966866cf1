/*
 * Removes dialog 3 from the owning screen and shows a long toast saying track information could
 * not be obtained.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442295_ErrorRunnable implements Runnable {
	final Audio442295 owner;

	Audio442295_ErrorRunnable(Audio442295 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
