/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the owner.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio442192 owner;

    TrackInfoErrorRunnable(Audio442192 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
