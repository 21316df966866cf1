package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442330$19 implements Runnable {
	final Audio442330 this$0;

	Audio442330$19(Audio442330 audio442330) {
		this$0 = audio442330;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so it does not stay open behind the toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
