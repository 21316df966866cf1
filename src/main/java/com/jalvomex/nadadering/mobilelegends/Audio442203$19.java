package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442203$19 implements Runnable {
	final Audio442203 this$0;
	Audio442203$19(final Audio442203 activity) {
		this.this$0 = activity;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
