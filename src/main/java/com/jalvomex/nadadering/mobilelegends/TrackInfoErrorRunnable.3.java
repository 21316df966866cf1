/*
 * Removes dialog 3 from the given activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	/**
	 * Constructor.
	 */
	TrackInfoErrorRunnable(
			final AndromoActivity outer) {

		this.outer = outer;
	}
	
	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final AndromoActivity outer;
}
