package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442307$19
		implements Runnable {

	final Audio442307 this$0;

	Audio442307$19(Audio442307 Audio442307) {
		this.this$0 = Audio442307;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// No track-info dialog follows.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
