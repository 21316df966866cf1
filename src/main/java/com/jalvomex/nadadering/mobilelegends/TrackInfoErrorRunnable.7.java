/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio442501 audio) {
      owner = audio;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio442501 owner;
  }
