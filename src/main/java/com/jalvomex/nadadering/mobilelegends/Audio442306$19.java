/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442306$19 implements Runnable {
	final Audio442306 activity;

	Audio442306$19(final Audio442306 reference ) {
		this.activity = reference;
	}

	@SuppressWarnings( "synthetic-access" )
	@Override public final void run() {
		this.activity.removeDialog( 3 );
		Toast.makeText( this.activity, R.string.unable_to_get_track_info,
		                Toast.LENGTH_LONG ).show();
	}
}
