package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

/** Handles track info searching failure. */
final class Audio442490$19 implements Runnable {
  final Audio442490 activity;
  Audio442490$19(Audio442490 audio) {
	activity = audio;
  }

  @Override
  public final void run() {
    // Only dialog 3 is removed. No track info dialog is shown, and the stored fields are left as
    // they were.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  } // end run()
} // end Audio442490$19{}
