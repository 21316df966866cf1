/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442487$19 implements Runnable {

	final Audio442487 activity;

	Audio442487$19( final Audio442487 parentObject ) {
		activity = parentObject;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
