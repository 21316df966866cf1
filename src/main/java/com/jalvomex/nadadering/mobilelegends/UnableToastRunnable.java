/*
 * Dismisses dialog 3 on the outer Audio442182 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable {
	final Audio442182 outer;

	UnableToastRunnable(Audio442182 _outer) {
		outer = _outer;
	}

	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
