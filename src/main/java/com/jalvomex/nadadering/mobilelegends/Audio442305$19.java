/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442305$19 implements Runnable{
	final Audio442305 outer;

	Audio442305$19(final Audio442305 audio442305) {
		super();
		this.outer = audio442305;
	}

	@Override
	public final void run() {

		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();

	}

}
