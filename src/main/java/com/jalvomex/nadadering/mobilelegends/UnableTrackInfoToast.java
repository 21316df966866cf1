/*
 * Removes dialog 3 from Audio442233 and shows the unable_to_get_track_info string as a long toast.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class UnableTrackInfoToast implements Runnable {

	private final Audio442233 owner;
	
	UnableTrackInfoToast(Audio442233 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
