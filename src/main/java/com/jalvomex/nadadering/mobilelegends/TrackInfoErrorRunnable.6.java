/*
 * When run, removes dialog 3 from Audio442495 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio442495 owner;

    TrackInfoErrorRunnable (Audio442495 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
