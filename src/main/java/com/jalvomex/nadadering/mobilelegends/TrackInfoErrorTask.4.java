/*
 * When run, removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio442504 outer;

	TrackInfoErrorTask(Audio442504 audio) {
		this.outer = audio;
	}

	@Override public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
