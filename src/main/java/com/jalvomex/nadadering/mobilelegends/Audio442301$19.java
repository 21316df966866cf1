package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info could be read.
 */
final class Audio442301$19 implements Runnable {
	final Audio442301 outer;

	Audio442301$19(final Audio442301 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay up behind the toast.
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
