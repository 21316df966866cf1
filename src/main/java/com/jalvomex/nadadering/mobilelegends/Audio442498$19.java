/*
 * Runnable that removes dialog 3 and shows unable_to_get_track_info in a long toast, leaving
 * pendingTask and pendingItem as they are.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442498$19
        implements Runnable {


	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
				.show();
	}


	final Audio442498 activity;

	Audio442498$19(Audio442498 audio) {
		super();
		activity = audio;
	}
}
